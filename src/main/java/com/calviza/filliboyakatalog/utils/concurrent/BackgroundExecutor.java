/*
 * Executor that passes every runnable to one private cached thread pool, which starts threads as
 * needed and reuses idle ones.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
    private Executor _instance = Executors.newCachedThreadPool();

    @Inject
    public BackgroundExecutor() {

    }

    @Override
    public void execute(Runnable runnable) {
        _instance.execute(runnable);
    }
}
