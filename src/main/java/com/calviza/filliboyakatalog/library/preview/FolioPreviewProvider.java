/*
 * Serves folio cover previews through a chain of caches: a request first looks in the memory
 * cache, then decodes the disk cache file, and only then downloads the image, scales it and writes
 * it to disk. Each request is a FutureTask run by the single-threaded executor from the dependency
 * factory, which takes requests in priority order. A set of pending requests lets the pre-caching
 * ones be cancelled. The cache releases its own reference to a bitmap when the bitmap leaves it,
 * and every caller releases its own.
 */
package com.calviza.filliboyakatalog.library.preview;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads folio cover previews from the distribution server (DistributionService.getLibraryPreview),
 * scales them to the requested width and keeps them in a memory cache and a disk cache.
 * <p>
 * A request is a {@link RequestFuture}: get one with getPreviewFuture, add a handler to its done
 * signal, then submit it. Requests run one at a time on a background thread in priority order, and
 * the done signal is dispatched on that thread (it is not dispatched for a cancelled request).
 * <p>
 * Reference counting: the memory cache holds one reference to each cached bitmap and releases it
 * when the bitmap leaves the cache. The bitmap a request returns, and the one getCachedPreview
 * returns, carry a reference of their own for the caller, who releases it once done with it.
 */
@Singleton
public class FolioPreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;
    private final SignalFactory _signalFactory;
    private final ThreadPoolExecutor _executor;
    private final File _diskCacheDirectory;
    /**
     * Sized in bytes: the budget comes from the factory and sizeOf counts each bitmap's byte
     * count, so with a 32 MB budget a 1 MB cover takes one 32nd of it.
     */
    private final LruCache<PreviewDescriptor, RefCountedBitmap> _memoryCache;
    /** Submitted requests that have not finished yet. */
    private final Set<RequestFuture> _pendingRequests = new HashSet<RequestFuture>();

    @Inject
    public FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, DistributionService distributionService,
            BitmapFactory bitmapFactory, SignalFactory signalFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
        _signalFactory = signalFactory;
        _executor = dependencyFactory.createExecutor();
        _diskCacheDirectory = dependencyFactory.getDiskCacheDirectory();
        _memoryCache = new LruCache<PreviewDescriptor, RefCountedBitmap>(dependencyFactory.getMemoryCacheSize()) {
            @Override
            protected int sizeOf(PreviewDescriptor key, RefCountedBitmap value) {
                final Bitmap bitmap = value.getBitmap();
                // A null bitmap counts as zero bytes.
                return bitmap != null ? bitmap.getByteCount() : 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, PreviewDescriptor key, RefCountedBitmap oldValue, RefCountedBitmap newValue) {
                // Runs on eviction, on evictAll and when put replaces an entry, releasing only the
                // cache's reference; the callers' references keep the bitmap alive.
                oldValue.release();
            }
        };
    }

    /**
     * A request for the preview, not yet submitted.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor previewDescriptor, PreviewLoadPriority priority) {
        return new RequestFuture(previewDescriptor, priority);
    }

    public void submit(RequestFuture requestFuture) {
        // Added before execute, so a request that starts and finishes at once still finds itself
        // in the set when done removes it.
        synchronized (_pendingRequests) {
            _pendingRequests.add(requestFuture);
        }
        _executor.execute(requestFuture);
    }

    /**
     * The preview if the memory cache holds it, with a reference for the caller; otherwise null.
     */
    public RefCountedBitmap getCachedPreview(PreviewDescriptor previewDescriptor) {
        // Locked so the lookup and the retain happen together; otherwise an eviction between them
        // could release the cache's reference first.
        synchronized (_memoryCache) {
            final RefCountedBitmap bitmap = _memoryCache.get(previewDescriptor);
            if (bitmap != null) {
                bitmap.retain();
            }
            return bitmap;
        }
    }

    /**
     * Drops the pre-caching requests that have not run yet and empties the memory cache. Requests
     * for previews in view go on, and the disk cache stays.
     */
    public void stopCachingAndClearMemoryCache() {
        // The requests are collected under the lock and cancelled after it. cancel runs done,
        // which removes the request from this set, so cancelling while walking the set would
        // change it under the loop.
        final List<RequestFuture> toCancel = new ArrayList<RequestFuture>();
        synchronized (_pendingRequests) {
            for (RequestFuture request : _pendingRequests) {
                if (request.getPriority().getLoadReason() == PreviewLoadPriority.LoadReason.PRECACHE) {
                    toCancel.add(request);
                }
            }
        }
        for (RequestFuture request : toCancel) {
            request.cancel(false);
        }
        // Cancelled futures stay in the executor's queue until purge drops them.
        _executor.purge();

        synchronized (_memoryCache) {
            _memoryCache.evictAll();
        }
    }

    private RefCountedBitmap loadPreview(PreviewDescriptor previewDescriptor) throws InterruptedException {
        // A hit already carries the caller's reference from getCachedPreview, so it returns
        // without touching the cache again.
        RefCountedBitmap bitmap = getCachedPreview(previewDescriptor);
        if (bitmap != null) {
            return bitmap;
        }

        final File cacheFile = new File(_diskCacheDirectory, previewDescriptor.getCacheFileName());
        // A decode that fails leaves bitmap null and falls through to a download, whose result
        // then overwrites the file.
        if (cacheFile.exists()) {
            bitmap = _bitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }

        if (bitmap == null) {
            bitmap = downloadPreview(previewDescriptor);
            // Nothing from the server means a null result and nothing cached, so a later request
            // tries again.
            if (bitmap == null) {
                return null;
            }
            writeToDisk(bitmap, cacheFile);
        }

        synchronized (_memoryCache) {
            // One reference for the cache, the one the bitmap was made with for the caller.
            bitmap.retain();
            _memoryCache.put(previewDescriptor, bitmap);
        }
        return bitmap;
    }

    private RefCountedBitmap downloadPreview(PreviewDescriptor previewDescriptor) throws InterruptedException {
        final RefCountedBitmap preview = _distributionService.getLibraryPreview(previewDescriptor.getFolio(), previewDescriptor.getOrientation());
        if (preview == null) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "No preview received for %s", previewDescriptor);
            return null;
        }

        final int width = previewDescriptor.getWidth();
        final Bitmap bitmap = preview.getBitmap();
        // A width of 0 or below keeps the server's size; the descriptor still names that width, so
        // the image is cached under it.
        if (width <= 0 || width == bitmap.getWidth()) {
            return preview;
        }

        // The height keeps the image's aspect ratio.
        final int height = Math.max(1, Math.round((float) width * bitmap.getHeight() / bitmap.getWidth()));
        // For a 600×800 image and a width of 300, the height is round(300*800/600) = 400; Math.max
        // keeps a very wide image at least one pixel high.
        final RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(preview, width, height);
        // If the factory returned the input itself, releasing it would drop the reference meant
        // for the caller; only a distinct copy lets the original go.
        if (scaled != preview) {
            preview.release();
        }
        return scaled;
    }

    private void writeToDisk(RefCountedBitmap bitmap, File cacheFile) {
        // Written to a temporary file first, so a reader never finds half a file.
        final File temporaryFile = new File(cacheFile.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temporaryFile);
            // PNG ignores the quality argument; a false result means nothing usable was written,
            // and the temporary file is then removed.
            final boolean written = bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // Closed and set to null before the rename, so the finally block does not close it a
            // second time.
            out.close();
            out = null;
            if (!written || !temporaryFile.renameTo(cacheFile)) {
                temporaryFile.delete();
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to write the preview cache file %s", cacheFile);
            temporaryFile.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * One preview request. Its result is the preview (with a reference for the caller), or null if
     * the server has none.
     */
    public class RequestFuture extends FutureTask<RefCountedBitmap> implements Comparable<RequestFuture> {

        private final PreviewDescriptor _previewDescriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal = _signalFactory.createSignal();

        RequestFuture(final PreviewDescriptor previewDescriptor, PreviewLoadPriority priority) {
            // The Callable captures the parameter because no field can be used inside the super
            // call; it runs loadPreview of the outer provider on the executor thread.
            super(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return loadPreview(previewDescriptor);
                }
            });
            _previewDescriptor = previewDescriptor;
            _priority = priority;
        }

        public PreviewDescriptor getPreviewDescriptor() {
            return _previewDescriptor;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        /**
         * Dispatched once the request has run, on the provider's thread.
         */
        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        @Override
        protected void done() {
            synchronized (_pendingRequests) {
                _pendingRequests.remove(this);
            }
            if (!isCancelled()) {
                _doneSignal.dispatch(this);
            }
        }

        @Override
        public int compareTo(RequestFuture another) {
            // Lets the PriorityBlockingQueue order requests by PreviewLoadPriority.
            return _priority.compareTo(another._priority);
        }
    }
}
