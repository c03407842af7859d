/*
 * Runs work on Android's main thread through one static Handler tied to the main Looper, shared by
 * every instance.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    ;

    public boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; on any other
        // thread it is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            _uiHandler.post(runnable);
        }

    }

    public void postOnUiThread(Runnable runnable, long delayMsec,
                               boolean clearPreviouslyQueuedEvents) {
        if (clearPreviouslyQueuedEvents) {
            // Drops pending posts of this same runnable first, so repeated calls leave only the
            // newest one waiting.
            _uiHandler.removeCallbacks(runnable);
        }

        if (delayMsec > 0) {
            _uiHandler.postDelayed(runnable, delayMsec);
        } else {
            _uiHandler.post(runnable);
        }

    }

    public void post(View view, Runnable runnable) {
        view.post(runnable);
    }

}
