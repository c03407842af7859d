/*
 * Sets up and tears down each Robolectric test of the whole app, and gives helpers that drive it
 * as a user and wait for its background work. Before each test a fresh copy of the samples is
 * served, storage is mounted with free space, and the store is reset. After each test, background
 * work is waited out before the server stops and the cached DAOs and the database helper are
 * dropped. The helpers share one pattern: act, then poll with waitFor, which runs the main looper
 * between checks so that results posted by background threads are applied.
 */
package com.calviza.filliboyakatalog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.folioview.FolioActivity;
import com.calviza.filliboyakatalog.library.FolioOpenController;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import server.LocalServer;

/**
 * Runs the app in Robolectric against the local server (stubs/server), which serves a copy of the
 * sample folios that a test may change. The database and the classes' cached DAOs are dropped
 * after each test, as each test starts a new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Classes, named relative to the app's package, that keep a DAO in a static _dao field. A
     * class that caches its DAO statically but is left out here carries a DAO of the closed
     * database into the next test. A listed class without a _dao field makes teardown throw
     * NoSuchFieldException.
     */
    private static final String[] CLASSES_WITH_DAO = {
            "model.Folio", "model.Article", "model.Section", "model.OtherFolioPart", "model.Subscription",
            "library.operation.FolioDownload", "library.operation.FolioUpdate", "library.operation.FolioArchive",
            "library.operation.SectionDownload", "library.operation.SectionUpdate"};

    protected File _samples;
    protected LocalServer _server;

    @Before
    public void startServer() throws IOException {
        useNativeGraphics();
        // Each test gets its own copy, so a test that changes the served folios leaves the samples
        // in stubs/server untouched.
        _samples = Files.createTempDirectory("samples").toFile();
        copy(new File("stubs/server/samples").toPath(), _samples.toPath());
        _server = LocalServer.start(_samples);
        // Mounted external storage, and a million blocks total, free and available on /, let the
        // app's storage checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        // BillingStore is used through static methods, so its state outlives a single test unless
        // it is reset.
        BillingStore.reset();
    }

    @After
    public void stopServerAndForgetDatabase() throws Exception {
        // Background work that outlives the test would reopen the dropped database.
        waitForBackgroundWork();
        if (_server != null) {
            _server.stop();
        }
        for (String name : CLASSES_WITH_DAO) {
            Field dao = Class.forName("com.calviza.filliboyakatalog." + name).getDeclaredField("_dao");
            // Only a static field is cleared; an instance field belongs to objects of the
            // application that has finished.
            if (Modifier.isStatic(dao.getModifiers())) {
                dao.setAccessible(true);
                dao.set(null, null);
            }
        }
        // Gives back the OrmLite helper, so that the next test's application opens its own.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Uses the graphics once on the test thread. Under native graphics, the native library sets up
     * its Java class references on first use, and two app threads (preview loading, reader start)
     * that do so at once can abort the JVM ("JniConstants: Class not found").
     */
    public static void useNativeGraphics() {
        // A 1 by 1 ARGB_8888 bitmap holds 4 bytes, which fills the 4-byte buffer exactly.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    protected static void copy(Path from, Path to) throws IOException {
        // Files.walk lists a directory before its contents, so each directory exists before its
        // files are copied. The root itself maps to the target root, and existing files are
        // replaced. The relative path is turned into a string before resolving, so it resolves on
        // the target's file system.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Reads the graph of the application that Robolectric made for the running test, so it returns
     * that test's singletons.
     */
    protected static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /**
     * Changes one of the app's settings before the screen that reads it starts. SettingsService
     * offers no setter, so its map is reached through its private field.
     */
    @SuppressWarnings("unchecked")
    protected static void setSetting(String key, Object value) throws Exception {
        // The put changes the live map, so a screen that has already read the key keeps its old
        // value.
        Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        ((Map<String, Object>) settings.get(get(SettingsService.class))).put(key, value);
    }

    /**
     * Connects or disconnects the device's network and sends the connectivity broadcast, as
     * Android does on a change.
     */
    protected static void setNetworkConnected(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets up a Wi-Fi network that is always available and whose connected flag follows the
        // argument.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
                : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Idling the main looper delivers the broadcast, so the app's receivers have run by the
        // time this returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app's background executor runs nothing, so that no operation thread of this
     * test still reaches the database when the test drops it.
     */
    protected static void waitForBackgroundWork() throws Exception {
        Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
        pool.setAccessible(true);
        // The field must hold a ThreadPoolExecutor, because its active count and queue are read.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(get(BackgroundExecutor.class));
        waitFor("the background work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A queued task counts as well as a running one, so work that was submitted but
                // has not started is also waited for.
                return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            }
        });
    }

    /**
     * Runs the main looper and waits until the condition holds, for at most 20 seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 400 rounds of 50 ms give the 20 seconds. The looper is idled before each check, so
        // results that background threads post to the main thread are seen. On timeout, fail
        // throws an AssertionError.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Starts the library screen and waits for the library update that its start runs.
     */
    protected LibraryActivity startLibrary() throws Exception {
        // setup runs the activity through create, start and resume, and its start begins the
        // update that is waited for here.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel libraryModel = get(LibraryModel.class);
        waitFor("the library update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return libraryModel.getCurrentStateChangingOperation() == null;
            }
        });
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Downloads a folio of the library, as a tap on its cover does, and waits until it is installed.
     */
    protected Folio downloadFolio(String folioId) throws Exception {
        // The folio must already be in the library, so startLibrary or another wait must come
        // first; an unknown id gives null and a NullPointerException.
        final Folio folio = get(LibraryModel.class).getFolios().get(folioId);
        folio.download();
        waitFor("the download of " + folioId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, so the test goes on only once no operation of the
                // folio is still running.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        return folio;
    }

    /**
     * Downloads a folio from the library and opens it as the library does (FolioOpenController),
     * then starts the reader that this asks for.
     */
    protected FolioActivity openFolio(String folioId) throws Exception {
        startLibrary();
        return openFolio(downloadFolio(folioId));
    }

    /**
     * Robolectric records started activities without running them, so the reader is built from the
     * recorded intent.
     */
    protected FolioActivity openFolio(Folio folio) {
        get(FolioOpenController.class).openFolio(folio);
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Started intents are taken in order, and those for other screens are skipped. If none
        // opens the reader, the queue runs out and the null intent throws.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!FolioActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
    }

    /**
     * Taps the middle of a view, as a finger on the screen does, and waits out the double-tap time.
     */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The events are sent through the root view, so hit-testing picks the view as it would for
        // a finger; the up comes 50 ms after the down.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock 400 ms, past Android's default double-tap timeout of 300 ms, lets a
        // single-tap handler that waits out a second tap fire.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * The views of a type under a view, in drawing order.
     */
    protected static <T> List<T> findViews(View view, Class<T> type) {
        // Depth first, with the view before its children and the children in index order.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(findViews(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
