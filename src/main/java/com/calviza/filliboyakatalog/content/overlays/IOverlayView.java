package com.calviza.filliboyakatalog.content.overlays;

import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.model.Article;

/**
 * Instances of this interface are used for anything drawn in an overlay, whether it is a video,
 * web view, TOC view, or whatever other kind of overlay may be used in the future.
 */
public interface IOverlayView extends IContent {
    // may kick off things like loading data one time only without locking up the UI.
    // you should not use this as part of your constructor.
    public void postInitialize();

    /**
     * The overlay model this view draws, and its article.
     */
    public Overlay getData();
    public Article getArticle();

    /**
     * Returns the view to how it looked before any user interaction.
     */
    public void resetToInitialState();
}
