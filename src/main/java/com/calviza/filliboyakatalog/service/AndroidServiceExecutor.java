/*
 * Runs tasks on a thread pool inside a bound Android Service. The executor binds when it is built,
 * and again when a task arrives while unbound. Tasks submitted before the connection are queued
 * and handed over in handleServiceConnected. Each task handed over is tracked, and a completion
 * signal from the service's afterExecute removes it. Once none are left, the executor unbinds so
 * the system may stop the service. _service, _queue, _runningTasks and _connecting are read and
 * written under this object's monitor.
 */
package com.calviza.filliboyakatalog.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that runs tasks inside a bound Android service, keeping the service
 * bound while tasks are running.
 */
public final class AndroidServiceExecutor implements Executor {

    public static final class AndroidService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            // Returns a Binder that gives the client a direct reference to this service instance.
            return _binder;
        }
        
        public class Binder extends android.os.Binder {
            AndroidService getService() {
                return AndroidService.this;
            }
        }
        
        public void execute(Runnable command) {
            _executor.execute(command);
        }
        
        public AndroidService() {
            // The completion signal comes from the application object graph, so the service must
            // be created after that graph exists.
            _executedSignal = MainApplication.getApplication().getApplicationGraph().get(SignalFactory.class).createSignal();
        }
        
        public Signal<Runnable> getExecutedSignal() {
            return _executedSignal;
        }
        
        private final Binder _binder = new Binder();
        private final SignalFactory.SignalImpl<Runnable> _executedSignal;
        
        /**
         * With 0 core threads and a SynchronousQueue, each task is handed directly to a thread: an
         * idle one if available, otherwise a new one. Idle threads exit after 60 seconds.
         */
        private final Executor _executor = new ThreadPoolExecutor(
                0, /* core pool */
                MAX_WORKER_THREADS,
                60L, /* keep alive */
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()) {
            
            // Runs on the worker thread after each task, even one that threw. The dispatch reaches
            // handleExecutionComplete on the client.
            protected void afterExecute(Runnable r, Throwable t) {
                _executedSignal.dispatch(r);
            }
        };
    }
    
    /**
     * Binding starts at once, so the service may already be connected by the first execute.
     */
    public AndroidServiceExecutor(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        _context = context;
        
        connectToAndroidService();
    }
    
    /**
     * When connected, the task is recorded before hand-off so that its completion signal finds it.
     * Otherwise it waits in the queue, and a bind starts unless one is already in progress.
     */
    public synchronized void execute(Runnable command) {
        if (_service != null) {
            _runningTasks.add(command);
            _service.execute(command);
        } else {
            _queue.add(command);
            
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }
    
    /**
     * Called on a pool thread through the signal, hence synchronized against execute.
     */
    private synchronized void handleExecutionComplete(Runnable command) {
        _runningTasks.remove(command);
        // Unbinding is what lets the system destroy the service started by BIND_AUTO_CREATE.
        if (_runningTasks.size() == 0) {
            /* no running tasks are left, so disconnect from the service. */
            _context.unbindService(_serviceConnection);
            releaseService();
        }
    }
    
    private synchronized void handleServiceConnected(AndroidService service) {
        // _service is set before draining so that each execute call in the loop takes the
        // connected branch instead of re-queuing.
        _service = service;
        _service.getExecutedSignal().add(_executedHandler);
        
        while (!_queue.isEmpty()) {
            execute(_queue.remove());
        }
        
        /*
         * tasks queued while connecting have been handed to the service; the queue is
         * only needed again once the service is released.
         */
        _queue = null;
        _connecting = false;
    }
    
    private synchronized void releaseService() {
        // Detaching the handler stops completions from a dropped service from reaching this
        // executor.
        _service.getExecutedSignal().remove(_executedHandler);
        _service = null;
        
        // A fresh queue lets execute buffer tasks again until the next connection.
        _queue = new LinkedBlockingQueue<Runnable>();
    }
    
    private synchronized void connectToAndroidService() {
        if (_service == null) {
            // BIND_AUTO_CREATE creates the service if it is not running. A false result means no
            // connection will arrive, so an exception is thrown instead of waiting.
            if (!_context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Service.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            _connecting = true;
        }
    }
    
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Called by the system when the service connection is lost.
            releaseService();
        }
        
        public void onServiceConnected(ComponentName name, IBinder service) {
            handleServiceConnected(((AndroidService.Binder) service).getService());
        }
    };
    
    private AndroidService _service = null;
    
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    
    private Set<Runnable> _runningTasks = new HashSet<Runnable>();
    
    private boolean _connecting = false;
    
    private final Signal.Handler<Runnable> _executedHandler = new Signal.Handler<Runnable>() {
        
        public void onDispatch(Runnable message) {
            handleExecutionComplete(message);
        }
    };
    
    private final Context _context;
    
    /**
     * Integer.MAX_VALUE removes the thread cap, so the pool never rejects a task for lack of
     * threads.
     */
    private static final int MAX_WORKER_THREADS = Integer.MAX_VALUE;
}
