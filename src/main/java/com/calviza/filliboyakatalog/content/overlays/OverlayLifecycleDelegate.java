/*
 * Extends the content lifecycle with an optional delayed autostart, registration of the overlay
 * with a binding service, and cancellation when a FolioActivity pauses. Entering view registers
 * the overlay and, if autostart is enabled and no starter exists yet, runs a DelayedStarter either
 * on the executor or inline. Moving near or far, a manual start, or a FolioActivity pause cancels
 * a pending start, and losing focus clears the starter entirely. Exiting far unregisters the
 * overlay and detaches the pause handler. The starter calls onAutoStart only if, after its wait,
 * it was not cancelled and the delegate is still IN_VIEW and focused.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.app.Activity;

import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.folioview.FolioActivity;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Adds 'autostart' capability to ContentLifecycleDelegate.
 * Overlays that use this class should:
 *  - Override onAutoStart() which is called when the autostart timer fires.
 *  - Call manuallyStart() when the overlay is started by other means.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private boolean _autoStart;
    private int _autoStartDelay;
    /**
     * Holds the starter for the current in-view period, whether pending or already fired. While it
     * is non-null, onInView does not schedule another one.
     */
    private DelayedStarter _starter;
    /**
     * May be null. In that case only a zero or negative delay can run, and it runs inline; a
     * positive delay requires a non-null executor, because onInView calls execute on it
     * unconditionally.
     */
    private Executor _executor;
    private OverlayBindingActionService _bindingService;

    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;

    public OverlayLifecycleDelegate(IContent content, boolean autoStart, int delay, Executor executor, ActivityLifecycleService activityLifecycleService) {
        // Use this form for overlays with autostart but no binding service; registration and
        // unregistration then do nothing.
        this(content, null, autoStart, delay, executor, activityLifecycleService);
    }

    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService) {
        // Use this form for binding registration only. Autostart is off, and with no lifecycle
        // service no pause handler is installed.
        this(content, bindingService, false, 0, null, null);
    }

    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService, boolean autoStart, int delay, Executor executor, ActivityLifecycleService activityLifecycleService) {
        super(content, LoadPriority.ContentType.OVERLAY);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = delay;
        _executor = executor;

        // The pause handler is created and added only when a lifecycle service is given. It reacts
        // only to FolioActivity pauses, and onExitFar removes it again.
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;

            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    if (activity instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };

            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    @Override
    public void onInView() {
        // Registration happens on each of onInView, onNear and onFar, so the overlay is registered
        // whichever of these states it reaches first.
        registerWithBindingService();

        super.onInView();
        // The null check allows one starter per in-view period. A second onInView without an
        // intervening reset schedules nothing.
        if (_autoStart && _starter == null) {
            if (_autoStartDelay <= 0) {
                // A zero or negative delay counts as immediate. For example, a delay of -5 becomes
                // DelayedStarter(0), which skips the wait and checks the start conditions at once.
                _starter = new DelayedStarter(0);

                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    // No executor: start on the calling thread.
                    _starter.run();
                }
            } else {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    public void onAutoStart() {
        // Override me.
    }

    public void manuallyStart() {
        // _state is inherited from ContentLifecycleDelegate. Starting from NEAR or FAR throws.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("Overlay must be InView in order to start");
        }

        // A manual start only cancels any pending autostart so onAutoStart cannot fire as well;
        // starting the content itself is left to the subclass.
        cancelAutoStart();
    }

    @Override
    public void onNear(int subPriority) {
        registerWithBindingService();

        super.onNear(subPriority);
        // Leaving view for near cancels a pending start; onFar below does the same.
        cancelAutoStart();
    }

    @Override
    public void onFar(int subPriority) {
        registerWithBindingService();

        super.onFar(subPriority);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();

        unregisterWithBindingService();
        // Removing the handler stops further pause callbacks and stops the signal from holding a
        // reference to this delegate.
        if( _activityLifecycleService != null)
        	_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        // Losing focus uses reset rather than cancel, so the starter is always dropped and the
        // next onInView can schedule a fresh autostart.
        resetAutoStart();
    }

    /**
     * Cancels pending autostart routines, allowing a later restart.
     */
    protected void resetAutoStart() {
        // Unlike cancelAutoStart, this clears _starter even when the starter has already fired,
        // which re-arms autostart.
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        // The starter is kept when cancel returns false, meaning onAutoStart already ran. That
        // leftover starter blocks a second autostart on the next onInView until resetAutoStart
        // clears it. Example: an overlay autostarts, moves near, then comes back into view, and it
        // does not autostart again.
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            // Assumes the content's view implements IOverlayView; any other view throws
            // ClassCastException here.
            Article article = ((IOverlayView) _content.getView()).getArticle();
            Overlay overlay = ((IOverlayView) _content.getView()).getData();

            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content.getView()).getArticle();
            Overlay overlay = ((IOverlayView) _content.getView()).getData();

            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    /**
     * Used for one run only. It waits on its own monitor, so the notifyAll in cancel wakes a
     * sleeping starter early, and the checks after the wait then see _canceled.
     */
    private class DelayedStarter implements Runnable {
        private boolean _canceled = false;
        private boolean _hasStarted = false;
        private int _delay = 0;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {

            if (_delay > 0) {
                try {
                    // wait releases this object's lock, so cancel can enter during the delay. A
                    // notify or an interrupt ends the wait early, and the checks below decide
                    // whether to start.
                    wait(_delay);
                } catch (InterruptedException e) {
                }
            }

            // _state and _isFocused are read from the enclosing delegate at the moment the wait
            // ends, not at scheduling time.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Cancels the starter if it has not already started.
         *
         * @return true if it hasn't started yet, false if it has already started.
         */
        public synchronized boolean cancel() {
            // Because run and cancel share this monitor, cancel either takes effect before the
            // start check or runs after onAutoStart has returned. In the second case _hasStarted
            // is already true and this returns false.
            _canceled = true;
            this.notifyAll();

            return !_hasStarted;
        }
    }
}
