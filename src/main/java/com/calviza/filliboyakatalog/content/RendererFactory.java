/*
 * Builds the Renderer that an AssetView calls on its executor thread. rendererForAsset sends PDF
 * assets to a page renderer and all others to a file decoder; rendererForPdfAsset exposes the PDF
 * options directly. Both renderers are inner classes that read the factory's injected
 * BitmapFactory and PdfManager when they render. Each bitmap they return carries one reference,
 * which the calling view owns and releases.
 */
package com.calviza.filliboyakatalog.content;

import android.graphics.Rect;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.PdfAsset;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.pdf.PdfManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the renderers that asset views load their bitmaps through: raster images are decoded
 * into pooled bitmaps, PDF pages are rendered by the PDF manager.
 */
@Singleton
public class RendererFactory
{
    /**
     * Produces the bitmap an asset view draws. Rendering blocks, so it runs off the UI thread.
     */
    public interface Renderer
    {
        /**
         * @param displaySize The size in pixels the whole asset is shown at
         * @param viewport The visible part of the asset in displaySize pixels; used only by
         *            viewport-sized renderers
         * @return The bitmap, with one reference held by the caller; null when it could not be
         *         made. A viewport-sized bitmap carries its viewport (the crop box in displaySize
         *         pixels) and its scaling factor (displaySize relative to the asset's own size).
         */
        RefCountedBitmap render(Dimension displaySize, Rect viewport);

        /**
         * @return true if the renderer draws only the visible part of the asset at the displayed
         *         size, false if it draws the whole asset at its own size
         */
        boolean isViewportSized();
    }

    /**
     * Field-injected after the empty constructor runs; the inner renderers read these fields when
     * rendering, not when created.
     */
    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    PdfManager _pdfManager;

    @Inject
    public RendererFactory()
    {
    }

    /**
     * A renderer for the whole asset at its own size. A PDF asset is rendered as an opaque page.
     */
    public Renderer rendererForAsset(Article article, Asset asset)
    {
        if (asset instanceof PdfAsset)
        {
            // Always the opaque, whole-page form; transparent or viewport-sized PDF renderers come
            // only from rendererForPdfAsset.
            return rendererForPdfAsset(article, (PdfAsset) asset, false, false);
        }
        return new RasterRenderer(article, asset);
    }

    /**
     * @param transparent true leaves the page background transparent, for PDF overlays drawn over
     *            their page; false paints it white
     * @param viewportSized true renders only the visible part of the page at the displayed size
     *            (the sharp layer while zoomed in); false renders the whole page at its own size
     */
    public Renderer rendererForPdfAsset(Article article, PdfAsset asset, boolean transparent, boolean viewportSized)
    {
        // A new renderer on every call; nothing is cached between them.
        return new PdfRenderer(article, asset, transparent, viewportSized);
    }

    private class RasterRenderer implements Renderer
    {
        private final Article _article;
        private final Asset _asset;

        RasterRenderer(Article article, Asset asset)
        {
            _article = article;
            _asset = asset;
        }

        @Override
        public RefCountedBitmap render(Dimension displaySize, Rect viewport)
        {
            // Decodes the file at the asset URI's path; displaySize and viewport are ignored, and
            // AssetView stretches the result over the view.
            RefCountedBitmap bitmap = _bitmapFactory.decodeFile(_asset.uri.getPath());
            if (bitmap == null)
            {
                // A null article still logs, with a null id.
                DpsLog.w(DpsLogCategory.RENDERER, "Article %s: could not decode %s", _article != null ? _article.getId() : null, _asset.uri);
            }
            return bitmap;
        }

        @Override
        public boolean isViewportSized()
        {
            return false;
        }
    }

    private class PdfRenderer implements Renderer
    {
        private final Article _article;
        private final PdfAsset _asset;
        private final boolean _transparent;
        private final boolean _viewportSized;

        PdfRenderer(Article article, PdfAsset asset, boolean transparent, boolean viewportSized)
        {
            _article = article;
            _asset = asset;
            _transparent = transparent;
            _viewportSized = viewportSized;
        }

        @Override
        public RefCountedBitmap render(Dimension displaySize, Rect viewport)
        {
            RefCountedBitmap bitmap;
            if (_viewportSized)
            {
                // Starts as the whole displayed page and is clipped to the viewport; for example,
                // display 2000x1600 with viewport (1500,1200)-(2500,1800) clips to
                // (1500,1200)-(2000,1600).
                Rect crop = new Rect(0, 0, displaySize.width, displaySize.height);
                // A null viewport, or one wholly outside the page, yields no bitmap; on success
                // intersect shrinks crop in place.
                if (viewport == null || !crop.intersect(viewport))
                {
                    return null;
                }
                bitmap = _pdfManager.renderPage(_asset, displaySize, crop, _transparent);
                if (bitmap != null)
                {
                    // Lets the view place the bitmap: the crop box in displayed pixels, and the
                    // displayed size relative to the asset's own size.
                    bitmap.setViewport(crop);
                    // Derived from width alone, which matches AssetView's getDisplaySize since
                    // that keeps the asset's proportions; a 2000-wide display of a 1000-wide asset
                    // gives 2, and an unknown asset size gives 1.
                    bitmap.setScalingFactor(_asset.size != null ? (float) displaySize.width / _asset.size.width : 1f);
                }
            }
            else
            {
                // Whole-page mode renders at the asset's own size when it is known, ignoring
                // displaySize and viewport; AssetView stretches the result to fit.
                bitmap = _pdfManager.renderPage(_asset, _asset.size != null ? _asset.size : displaySize, null, _transparent);
            }

            if (bitmap == null)
            {
                // Logged for both modes; the empty-crop case returns before reaching this log.
                DpsLog.w(DpsLogCategory.RENDERER, "Article %s: could not render %s", _article != null ? _article.getId() : null, _asset.uri);
            }
            return bitmap;
        }

        @Override
        public boolean isViewportSized()
        {
            return _viewportSized;
        }
    }
}
