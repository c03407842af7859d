/*
 * Turns the links in two resource strings into taps that call back into code. onFinishInflate
 * finds both text views once the layout's children exist and runs setLinkText on each. The
 * listener can be set before or after that, because each click looks it up only when it happens.
 * With no listener set, a tap does nothing.
 */
package com.calviza.filliboyakatalog.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviza.filliboyakatalog.R;

/**
 * The information shown on the library screen in content-viewer mode while the user is signed out
 * and the library is empty (R.layout.view_library_info, whose root is this view with id
 * R.id.library_info_view). Its two texts, sign_in_informative_text and
 * learn_more_informative_text, carry links; a tap on a link hands the link's URI (for example
 * "acv:signIn") to the OnLinkClickListener instead of opening it.
 */
public class LibraryInfoView extends LinearLayout {

    public interface OnLinkClickListener {
        void onClick(String uri);
    }

    private OnLinkClickListener _onLinkClickListener = null;

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        _onLinkClickListener = onLinkClickListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setLinkText((TextView) findViewById(R.id.sign_in_textview), R.string.sign_in_informative_text);
        setLinkText((TextView) findViewById(R.id.learn_more_textview), R.string.learn_more_informative_text);
    }

    private void setLinkText(TextView textView, int stringId) {
        CharSequence text = getResources().getText(stringId);
        // The string's links are either kept by the resource as spans or written as HTML markup.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length == 0) {
            // A string with no URL spans is parsed as HTML so that its anchor tags become
            // URLSpans. A plain string with no markup simply yields no links.
            text = Html.fromHtml(text.toString());
        }

        // The text is copied into a builder because the spans of the resource text cannot be
        // changed in place.
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (final URLSpan urlSpan : builder.getSpans(0, builder.length(), URLSpan.class)) {
            final int start = builder.getSpanStart(urlSpan);
            final int end = builder.getSpanEnd(urlSpan);
            final int flags = builder.getSpanFlags(urlSpan);
            // Each URLSpan is swapped for a ClickableSpan over the same range with the same flags,
            // so the link sits where it did but no longer opens its URL.
            builder.removeSpan(urlSpan);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (_onLinkClickListener != null) {
                        // The URL is read from the removed span, which the closure still holds.
                        _onLinkClickListener.onClick(urlSpan.getURL());
                    }
                }
            }, start, end, flags);
        }

        textView.setText(builder);
        // Without LinkMovementMethod the TextView does not route taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
