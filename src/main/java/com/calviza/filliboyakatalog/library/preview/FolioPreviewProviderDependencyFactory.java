/*
 * Supplies FolioPreviewProvider's executor, memory budget and disk folder from the Android
 * context, keeping these choices apart from the provider's own logic.
 */
package com.calviza.filliboyakatalog.library.preview;

import android.content.Context;

import java.io.File;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes what FolioPreviewProvider works with: the executor that loads previews, the size of its
 * memory cache and the folder of its disk cache.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

    private static final String DISK_CACHE_DIRECTORY = "previews";

    private final Context _context;

    @Inject
    public FolioPreviewProviderDependencyFactory(Context context) {
        _context = context;
    }

    /**
     * One worker thread that takes requests in priority order (the queue orders the submitted
     * FolioPreviewProvider.RequestFutures). A single worker also means a second request for the
     * same preview finds the first one's result in the cache.
     */
    public ThreadPoolExecutor createExecutor() {
        // Core and maximum size are both one, so the zero keep-alive never ends the thread. The
        // unbounded priority queue needs every Runnable to be Comparable, which the RequestFutures
        // are, and the daemon thread does not keep the VM running.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        final Thread thread = new Thread(runnable, "FolioPreviewProvider");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /**
     * An eighth of the memory the VM may use, in bytes.
     */
    public int getMemoryCacheSize() {
        // With a maxMemory of 256 MB this gives 33554432 bytes; the cast to int holds for any heap
        // under 16 GB.
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    /**
     * A folder under the app's cache directory; made if it is missing.
     */
    public File getDiskCacheDirectory() {
        final File directory = new File(_context.getCacheDir(), DISK_CACHE_DIRECTORY);
        // mkdirs does nothing when the folder already exists.
        directory.mkdirs();
        return directory;
    }
}
