package com.calviza.filliboyakatalog.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * One article in the table of contents (R.layout.view_toc_list_item): its thumbnail, kicker and
 * title, and a media icon if it plays video or audio. The thumbnail is read in the background.
 */
public class TocListItemView extends LinearLayout {

    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;

    private ImageView _thumbnailView;
    private TextView _kickerView;
    private TextView _titleView;
    private View _mediaIconsView;

    private Article _article = null;

    public TocListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _thumbnailView = (ImageView) findViewById(R.id.toc_article_thumbnail);
        _kickerView = (TextView) findViewById(R.id.toc_article_kicker_text);
        _titleView = (TextView) findViewById(R.id.toc_article_title_text);
        _mediaIconsView = findViewById(R.id.toc_article_media_icons);
    }

    public void setArticle(Article article, boolean current) {
        setBackgroundColor(current ? getResources().getColor(R.color.toc_selected_item_background) : Color.TRANSPARENT);
        _kickerView.setText(article.getKicker());
        _titleView.setText(article.getTitle());
        _mediaIconsView.setVisibility(article.hasVideo() || article.hasAudio() ? View.VISIBLE : View.GONE);

        if (article != _article) {
            _article = article;
            _thumbnailView.setImageBitmap(null);
            loadThumbnail(article);
        }
    }

    private void loadThumbnail(final Article article) {
        final File file = getThumbnailFile(article);
        if (file == null) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view may show another article by now.
                            if (_article == article) {
                                _thumbnailView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @return the thumbnail's file; a relative path lies in the article's folder
     */
    private static File getThumbnailFile(Article article) {
        Uri uri = article.getTocThumbnail();
        if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme()))) {
            return null;
        }
        File file = new File(uri.getPath());
        if (!file.isAbsolute() && article.getRoot() != null) {
            file = new File(article.getRoot(), uri.getPath());
        }
        return file;
    }
}
