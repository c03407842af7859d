/*
 * Turns a catalog tile into a CrossfadeView by looking at the runtime type of the tile's content:
 * a raster image, a PDF page or HTML. Each branch builds an AssetView background from the tile's
 * browse thumbnail, but only when that thumbnail is a raster image. It then adds a foreground for
 * the content, and for PDFs also a viewport-sized layer. Renderers for raster and PDF assets come
 * from the injected renderer factory, while HTML content gets its own view that takes the asset
 * directly. The class is a singleton whose fields are filled by injection, so they are set only
 * when the instance comes from the graph.
 */
package com.calviza.filliboyakatalog.content;

import android.content.Context;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.HtmlAsset;
import com.calviza.filliboyakatalog.foliomodel.PdfAsset;
import com.calviza.filliboyakatalog.foliomodel.RasterAsset;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.pdf.PdfManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class constructs views that want appropriate content views to be
 * injected into the model
 */
@Singleton
public class ContentFactory
{
    /**
     * Supplies the renderer for every AssetView built here; the other branches need it too, so it
     * must be injected before contentForTile is called.
     */
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    public ContentFactory()
    {
    }

    /**
     * Gets a view that can be used to represent this tile
     *
     * @return A view that can be used to represent this tile
     */
    public CrossfadeView contentForTile(final Article article, final Tile tile, final Context context)
    {
        // Stays null, and is returned as null, when the tile is null or its content is not a
        // raster, PDF or HTML asset; callers must handle that case.
        CrossfadeView tileView = null;

        if (tile != null)
        {
            // A thumbnail that is not a RasterAsset (for example a PDF) is ignored, so the
            // resulting view then has no background layer.
            RasterAsset thumbnailAsset = null;
            if (tile.browseThumbnail instanceof RasterAsset)
                thumbnailAsset = (RasterAsset) tile.browseThumbnail;

            // Only the first matching type is used, in the order raster, PDF, HTML.
            if (tile.content instanceof RasterAsset)
            {
                final RasterAsset contentAsset = (RasterAsset) tile.content;
                tileView = contentForRasterAsset(article, contentAsset, thumbnailAsset, context);
            }
            else if (tile.content instanceof PdfAsset)
            {
                final PdfAsset contentAsset = (PdfAsset) tile.content;
                tileView = contentForPdfAsset(article, contentAsset, thumbnailAsset, context);
            }
            else if (tile.content instanceof HtmlAsset)
            {
                final HtmlAsset contentAsset = (HtmlAsset) tile.content;
                tileView = contentForHtmlAsset(article, contentAsset, thumbnailAsset, context);
            }
        }

        return tileView;
    }

    private CrossfadeView contentForRasterAsset(Article article, RasterAsset contentAsset,
            RasterAsset thumbnailAsset, Context context)
    {
        // The background may stay null, which CrossfadeView accepts; it simply shows nothing until
        // the foreground is ready.
        AssetView backgroundView = null;
        if (thumbnailAsset != null)
            backgroundView = new AssetView(context, _rendererFactory.rendererForAsset(article, thumbnailAsset),
                    thumbnailAsset, LoadPriority.ContentType.TILE_BACKGROUND);

        // The foreground is always built, because CrossfadeView throws when no foreground is
        // given.
        AssetView foregroundView = new AssetView(context,
                _rendererFactory.rendererForAsset(article, contentAsset), contentAsset,
                LoadPriority.ContentType.TILE_FOREGROUND);

        // The composite view reports the TILE_BACKGROUND content type, not the foreground's type.
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView);
    }

    /**
     * Builds three layers: optional thumbnail background, PDF page foreground and a viewport-sized PDF
     * layer. The two PDF renderers differ only in their last flag, which selects the
     * viewport-sized rendering.
     */
    private CrossfadeView contentForPdfAsset(Article article, PdfAsset contentAsset, RasterAsset thumbnailAsset,
            Context context)
    {
        // Logs the content URI and the thumbnail URI, or null when there is no thumbnail.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", contentAsset.uri.toString(),
                thumbnailAsset != null ? thumbnailAsset.uri.toString() : null);

        AssetView backgroundView = null;
        if (thumbnailAsset != null)
            backgroundView = new AssetView(context,
                    _rendererFactory.rendererForAsset(article, thumbnailAsset), thumbnailAsset,
                    LoadPriority.ContentType.TILE_BACKGROUND);

        // This foreground uses the PDF renderer with both flags false and the TILE_FOREGROUND load
        // priority.
        AssetView foregroundView = new AssetView(context,
                _rendererFactory.rendererForPdfAsset(article, contentAsset, false, false), contentAsset,
                LoadPriority.ContentType.TILE_FOREGROUND);

        // This third layer gets its own TILE_VIEWPORT priority. CrossfadeView requires it to
        // implement IScalableContent and throws otherwise.
        AssetView viewportSizedContent = new AssetView(context,
                _rendererFactory.rendererForPdfAsset(article, contentAsset, false, true), contentAsset,
                LoadPriority.ContentType.TILE_VIEWPORT);

        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView,
                viewportSizedContent);
    }

    private CrossfadeView contentForHtmlAsset(Article article, final HtmlAsset contentAsset,
            RasterAsset thumbnailAsset, Context context)
    {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        AssetView backgroundView = null;
        if (thumbnailAsset != null)
            backgroundView = new AssetView(context, _rendererFactory.rendererForAsset(article, thumbnailAsset),
                    thumbnailAsset, LoadPriority.ContentType.TILE_BACKGROUND);

        // Unlike the other branches, the HTML foreground needs no renderer from the factory; the
        // HtmlAssetView takes the asset itself.
        HtmlAssetView foregroundView = new HtmlAssetView(context, contentAsset, LoadPriority.ContentType.TILE_FOREGROUND);
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView);
    }
}
