/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers one listener
 * with the application and creates eight signals, and each callback forwards its activity, or the
 * activity paired with its Bundle, to the matching signal. Subscribers get the signals through the
 * getters and are only told about callbacks that arrive after this service is constructed. One
 * instance is meant per application, since each construction registers another listener.
 */
package com.calviza.filliboyakatalog.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {

    // region Member variables.
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    /**
     * Dispatched from onActivityResumed directly after the resumed signal; there is no separate
     * platform callback for it.
     */
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
    // endregion

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {

        // Registered before the signal fields are assigned; the listener reads those fields only
        // when a callback is delivered.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    // region Getters
    public Signal<ActivityBundle> getActivityCreatedSignal() {
        return _activityCreatedSignal;
    }

    public Signal<Activity> getActivityStartedSignal() {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }

    public Signal<ActivityBundle> getActivitySaveInstanceStateSignal() {
        return _activitySaveInstanceStateSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }
    // endregion

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // savedInstanceState is null on a fresh creation and non-null when the activity is
            // recreated from saved state, so subscribers can tell the two cases apart through
            // ActivityBundle.bundle.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Both signals fire from the same callback with resumed first, so post-resumed
            // subscribers act after resumed subscribers have been dispatched to.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the Bundle the activity is about to save, so subscribers can write into
            // it through ActivityBundle.bundle.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Immutable pair used by the created and save-instance-state signals, because those callbacks
     * carry a Bundle alongside the activity.
     */
    public static class ActivityBundle {

        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
