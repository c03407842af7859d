/*
 * Robolectric test that an AndroidServiceExecutor runs a task in the AndroidService it binds to,
 * and unbinds afterwards. The service is built through its no-argument constructor. The binder
 * from its onBind is registered for its component, so a bind through the application connects to
 * it. The executor gets a context wrapper that counts unbindService calls and does not forward
 * them. The test waits for one unbind, then checks that the task ran exactly once.
 */
package com.calviza.filliboyakatalog.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.calviza.filliboyakatalog.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidServiceExecutorTest extends AppTestCase {

    @Test
    public void aTaskRunsInTheServiceThatAndroidCreatesAndTheServiceIsUnboundAfterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the service as Android does, through its no-argument constructor.
        AndroidServiceExecutor.AndroidService service = Robolectric.buildService(AndroidServiceExecutor.AndroidService.class).create().get();
        // Without this registration, bindService through the application would not connect to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidServiceExecutor.AndroidService.class),
                service.onBind(new Intent(app, AndroidServiceExecutor.AndroidService.class)));
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger unbinds = new AtomicInteger();
        // Overriding unbindService keeps the connection out of Robolectric's unbinding, and the
        // count shows the executor unbinds after the task.
        AndroidServiceExecutor executor = new AndroidServiceExecutor(new ContextWrapper(app) {
            @Override
            public void unbindService(ServiceConnection connection) {
                // Android calls a connection no more once it is unbound; Robolectric would still
                // call its onServiceDisconnected.
                unbinds.incrementAndGet();
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        // The unbind is awaited, not the run, since the executor unbinds once the task has run; by
        // then the run count must already be 1.
        waitFor("the task and the unbinding", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unbinds.get() == 1;
            }
        });
        assertEquals(1, runs.get());
    }
}
