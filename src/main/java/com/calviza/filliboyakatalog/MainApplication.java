/*
 * Builds the Dagger object graph once in onCreate and gives the application, its context and the
 * current activity through statics, for code that has no context of its own. After the graph is
 * created and its static injections are filled, three handlers are added to the lifecycle
 * service's signals. Created and resumed activities become current, and a destroyed one clears the
 * reference only while it is still current. So getCurrentActivity can return null between a
 * destroy and the next create or resume, and every static returns null before onCreate has run.
 */
package com.calviza.filliboyakatalog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.persistence.UpgradeHelper;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.Version;

import java.lang.ref.WeakReference;

import dagger.ObjectGraph;

/**
 * The application: builds the object graph that every class injects from, and starts the services
 * that must run before the first activity, so that they see its whole lifecycle: the network
 * watch, analytics, the current-activity tracking and the viewer upgrade.
 * <p>
 * The statics are set in onCreate, before anything else of the app runs.
 */
public class MainApplication extends Application {

    /**
     * This viewer's version. A folio whose target viewer version has a higher major.minor can't be
     * opened here.
     */
    public static final Version VIEWER_VERSION = new Version(30, 0, 0);

    /**
     * The oldest folio format this viewer can read; an older folio is not downloaded.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 0, 0);

    /**
     * Set once in onCreate and never cleared; getApplication and getAppContext both return this
     * same object.
     */
    private static MainApplication _application = null;

    // The activity that was created or resumed last, until it is destroyed. Weak, so that this
    // static never keeps an activity alive.
    private static volatile WeakReference<Activity> _currentActivity = new WeakReference<Activity>(null);

    /**
     * Null until onCreate builds it from ApplicationModule; getApplicationGraph hands it to code
     * that injects itself.
     */
    private ObjectGraph _applicationGraph = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first: the graph's providers already read getAppContext().
        _application = this;
        // The reference starts empty, and the first created or resumed activity fills it.
        setCurrentActivity(null);

        _applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        // Fills the static @Inject fields of the classes the module lists for static injection, so
        // it must follow create and come before those classes are used.
        _applicationGraph.injectStatics();

        // The handler fields are set when the instance is constructed, so they are non-null by the
        // time onCreate adds them here.
        ActivityLifecycleService lifecycleService = _applicationGraph.get(ActivityLifecycleService.class);
        lifecycleService.getActivityCreatedSignal().add(_activityCreatedHandler);
        lifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        lifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);

        // Each registers its activity callbacks when it is built, so both are built now: the
        // network receiver then follows every activity resume, and analytics sees the first
        // activity start.
        _applicationGraph.get(NetworkUtils.class);
        _applicationGraph.get(TrackerService.class);

        // Runs last, once the graph, the activity tracking, the network watch and analytics are
        // all in place.
        _applicationGraph.get(UpgradeHelper.class).upgradeViewer();
    }

    /**
     * @return The running application
     */
    public static MainApplication getApplication() {
        return _application;
    }

    /**
     * @return The application context, which is the running MainApplication itself
     */
    public static Context getAppContext() {
        return _application;
    }

    /**
     * @return The activity that was created or resumed last and is not destroyed yet, or null
     */
    public static Activity getCurrentActivity() {
        return _currentActivity.get();
    }

    /**
     * @return The string resource in the current locale
     */
    public static String getResourceString(int resourceId) {
        // Goes through getAppContext, so it needs onCreate to have run; an unknown id makes
        // Resources throw NotFoundException.
        return getAppContext().getResources().getString(resourceId);
    }

    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    private static void setCurrentActivity(Activity activity) {
        // A WeakReference can't be pointed at another object, so a new one replaces the old, and
        // the volatile field makes the replacement visible to other threads.
        _currentActivity = new WeakReference<Activity>(activity);
    }

    private final Signal.Handler<ActivityLifecycleService.ActivityBundle> _activityCreatedHandler =
            new Signal.Handler<ActivityLifecycleService.ActivityBundle>() {
        @Override
        public void onDispatch(ActivityLifecycleService.ActivityBundle activityBundle) {
            // A newly created activity becomes current even before it resumes.
            setCurrentActivity(activityBundle.activity);
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            setCurrentActivity(activity);
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Another activity may be current already, as when a finishing one is destroyed after
            // the one below it resumed.
            if (_currentActivity.get() == activity) {
                setCurrentActivity(null);
            }
        }
    };
}
