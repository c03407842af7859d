/*
 * Keeps a small least-recently-used cache of open PDF documents and renders single pages into
 * bitmaps. renderPage checks the sizes, gets the document through getDocument, and draws its first
 * page into a temporary bitmap through a scale-then-shift matrix. It then copies that into a
 * reference-counted bitmap and recycles the temporary one. renderPage holds the manager's lock, so
 * only one render runs at a time, while the document map has its own lock.
 */
package com.calviza.filliboyakatalog.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.adobe.reader.ARApp;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.PdfAsset;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.image.RefCountedPdfBitmap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Opens the PDF files of PdfAssets through the PDF engine and renders their pages into
 * reference-counted bitmaps. Safe to call from any thread; rendering blocks, so callers render off
 * the UI thread. An OutOfMemoryError while rendering is left to the caller, which reports it to the
 * memory manager.
 */
@Singleton
public class PdfManager
{
    /**
     * Open documents are kept for reuse; the least recently used one is closed beyond this count,
     * so file descriptors stay bounded.
     */
    private static final int MAX_OPEN_DOCUMENTS = 4;

    @Inject
    BitmapFactory _bitmapFactory;

    @GuardedBy("_openDocuments")
    private final LinkedHashMap<String, ARApp.Document> _openDocuments = new LinkedHashMap<String, ARApp.Document>(MAX_OPEN_DOCUMENTS, 0.75f, true)
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ARApp.Document> eldest)
        {
            if (size() > MAX_OPEN_DOCUMENTS)
            {
                // The evicted document is closed at the moment it leaves the map.
                eldest.getValue().close();
                return true;
            }
            return false;
        }
    };

    @Inject
    public PdfManager()
    {
    }

    /**
     * Renders the asset's page as if the whole page were drawn at pageSize pixels, keeping only the
     * part inside cropBox (in those pixels), so the bitmap is as large as the crop box.
     *
     * @param asset The PDF asset
     * @param pageSize The size in pixels the whole page is laid out at
     * @param cropBox The part of the laid out page to render; null renders the whole page
     * @param transparent true leaves the page background transparent (overlays drawn over a
     *            page), false paints it white
     * @return the bitmap, with its crop box set; null when the asset cannot be opened or rendered
     */
    public synchronized RefCountedPdfBitmap renderPage(PdfAsset asset, Dimension pageSize, Rect cropBox, boolean transparent)
    {
        // The caller's rect is copied so the one later stored on the bitmap is independent of it.
        // With no crop box and a page of 800x600, the crop is (0,0,800,600).
        Rect crop = cropBox != null ? new Rect(cropBox) : new Rect(0, 0, pageSize.width, pageSize.height);
        // An empty crop or page yields null before any document is opened. Bitmap.createBitmap
        // would throw on a zero or negative size.
        if (crop.width() <= 0 || crop.height() <= 0 || pageSize.width <= 0 || pageSize.height <= 0)
        {
            DpsLog.w(DpsLogCategory.PDF, "Nothing to render for %s: page %dx%d, crop %s", asset.uri, pageSize.width, pageSize.height, crop);
            return null;
        }

        ARApp.Document document = getDocument(asset);
        if (document == null)
        {
            // getDocument has already logged why the document could not be opened.
            return null;
        }

        // A PDF asset is one page: the first of its file.
        int pageIndex = 0;
        Bitmap bitmap = null;
        RefCountedPdfBitmap result = null;
        try
        {
            // A document with no pages produces null here, and the finally block still runs.
            if (pageIndex >= document.getPageCount())
            {
                DpsLog.e(DpsLogCategory.PDF, "Page %d of %s does not exist", pageIndex, asset.uri);
                return null;
            }

            // ARGB_8888 keeps an alpha channel, so the transparent case has transparent pixels
            // until the page is drawn.
            bitmap = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
            if (!transparent)
            {
                bitmap.eraseColor(Color.WHITE);
            }

            // Page points to laid out pixels, then shifted so the crop box starts at the bitmap's
            // origin.
            Matrix transform = new Matrix();
            // This scales page points to laid-out pixels. For example, a page 612 points wide laid
            // out at 1224 pixels gives a horizontal scale of 2.
            transform.setScale(pageSize.width / document.getPageWidth(pageIndex), pageSize.height / document.getPageHeight(pageIndex));
            // postTranslate applies after the scale, so the shift is in laid-out pixels. A crop
            // starting at (100,50) moves that point to the bitmap's origin.
            transform.postTranslate(-crop.left, -crop.top);
            document.renderPage(pageIndex, bitmap, transform);

            // The drawn bitmap is copied into a reference-counted one, and a null copy is passed
            // back as null.
            result = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(bitmap);
            if (result != null)
            {
                result.setCropBox(crop);
            }
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.PDF, e, "Failed to render %s", asset.uri);
        }
        finally
        {
            if (bitmap != null)
            {
                // The temporary bitmap is always recycled, whether rendering succeeded, failed or
                // returned early, since only the copy is handed out.
                bitmap.recycle();
            }
        }

        return result;
    }

    private ARApp.Document getDocument(PdfAsset asset)
    {
        // Documents are cached by file path, so every asset that refers to the same file shares
        // one open document.
        String path = asset.uri.getPath();
        synchronized (_openDocuments)
        {
            ARApp.Document document = _openDocuments.get(path);
            // A failed open is not cached, so the next render of that file tries again.
            if (document == null)
            {
                try
                {
                    document = ARApp.openDocument(new File(path));
                    // This put can evict and close the least recently used document.
                    _openDocuments.put(path, document);
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.PDF, e, "Could not open %s", path);
                }
            }
            return document;
        }
    }
}
