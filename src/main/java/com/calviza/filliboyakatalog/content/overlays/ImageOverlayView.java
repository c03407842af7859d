/*
 * An AssetView that also carries the article and image overlay it belongs to, so overlay code can
 * handle one rendered layer as an overlay view. Loading and drawing come entirely from AssetView,
 * with the renderer and content type chosen by the caller.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;

import com.calviza.filliboyakatalog.content.AssetView;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.RendererFactory;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.ImageOverlay;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;

/**
 * One layer of an image overlay whose image is a PDF page (the thumbnail, the page, or the sharp
 * viewport layer of a crossfade view): an asset view that knows its overlay.
 */
public class ImageOverlayView extends AssetView implements IOverlayView
{
    private final Article _article;
    private final ImageOverlay _overlay;

    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset, Orientation orientation,
            RendererFactory.Renderer renderer, LoadPriority.ContentType contentType)
    {
        super(context, renderer, asset, contentType);

        // The check runs after super, because super must come first, so the asset view is already
        // built when a null overlay throws.
        if (overlay == null)
        {
            throw new IllegalArgumentException("Overlay is null");
        }
        _article = article;
        _overlay = overlay;
    }

    /**
     * Nothing to set up after construction; everything comes from the constructor.
     */
    @Override
    public void postInitialize()
    {
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    /**
     * An image has no user state to undo.
     */
    @Override
    public void resetToInitialState()
    {
    }
}
