package com.calviza.filliboyakatalog;

import static org.junit.Assert.fail;

import android.os.Environment;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import server.LocalServer;

/**
 * Runs the app in Robolectric against the local server (stubs/server), which serves a copy of the
 * sample folios that a test may change. The database and the classes' cached DAOs are dropped
 * after each test, as each test starts a new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] CLASSES_WITH_DAO = {
            "model.Folio", "model.Article", "model.Section", "model.OtherFolioPart", "model.Subscription",
            "library.operation.FolioDownload", "library.operation.FolioUpdate", "library.operation.FolioArchive",
            "library.operation.SectionDownload", "library.operation.SectionUpdate"};

    protected File _samples;
    protected LocalServer _server;

    @Before
    public void startServer() throws IOException {
        _samples = Files.createTempDirectory("samples").toFile();
        copy(new File("stubs/server/samples").toPath(), _samples.toPath());
        _server = LocalServer.start(_samples);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        BillingStore.reset();
    }

    @After
    public void stopServerAndForgetDatabase() throws Exception {
        if (_server != null) {
            _server.stop();
        }
        for (String name : CLASSES_WITH_DAO) {
            Field dao = Class.forName("com.calviza.filliboyakatalog." + name).getDeclaredField("_dao");
            if (Modifier.isStatic(dao.getModifiers())) {
                dao.setAccessible(true);
                dao.set(null, null);
            }
        }
        OpenHelperManager.releaseHelper();
    }

    protected static void copy(Path from, Path to) throws IOException {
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

    protected static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /**
     * Runs the main looper and waits until the condition holds, for at most 20 seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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
        final Folio folio = get(LibraryModel.class).getFolios().get(folioId);
        folio.download();
        waitFor("the download of " + folioId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        return folio;
    }
}
