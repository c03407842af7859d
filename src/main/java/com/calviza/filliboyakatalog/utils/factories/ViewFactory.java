/*
 * Creates views for a given context. ScrollView2D and FolioDrawerLayout are inflated from layout
 * resources through the context's LayoutInflater, and ArticleView is built directly; each call
 * returns a new view with no parent.
 */
package com.calviza.filliboyakatalog.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.folioview.toc.TocListView;
import com.calviza.filliboyakatalog.folioview.view.ArticleView;
import com.calviza.filliboyakatalog.folioview.view.FolioDrawerLayout;
import com.calviza.filliboyakatalog.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {
    }

    ;

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root inflates the view unattached, so the caller must add it to a parent; the
        // cast fails if the layout's root is not a ScrollView2D.
        return (ScrollView2D) inflater.inflate(
                R.layout.view_scrollview2d, null);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FolioDrawerLayout drawerlayout = (FolioDrawerLayout) inflater.inflate(
                R.layout.activity_folio_view, null);
        TocListView listview = (TocListView) drawerlayout
                .findViewById(R.id.toc_listview);
        // The list inside the drawer is given its enclosing layout before the layout is returned.
        listview.setDrawerLayout(drawerlayout);
        return drawerlayout;
    }
}
