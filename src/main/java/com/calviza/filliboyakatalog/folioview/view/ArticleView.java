package com.calviza.filliboyakatalog.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio's scroll view. It shows either the article's info view,
 * while the article cannot be shown yet, or the scroll view of its content, filling the article.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
