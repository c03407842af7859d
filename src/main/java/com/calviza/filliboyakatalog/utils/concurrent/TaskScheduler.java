/*
 * Caps how many Runnables run at once on a given Executor and queues the rest in arrival order.
 * schedule either starts a task at once, wrapping it in a ListenableFutureTask whose completion
 * listener frees its slot, or adds it to the bounded queue when every slot is busy or the
 * scheduler is paused. Each completion or cancellation drops the task from the running set and the
 * wrapper map, then polls the queue for the next task. All shared state is read and written under
 * the instance lock.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;

public class TaskScheduler {
    /**
     * Size of the public constructor's queue; once this many tasks wait, ArrayBlockingQueue.add
     * throws IllegalStateException.
     */
    private static final int QUEUE_CAPACITY = 11;

    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;

    @GuardedBy("this")
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    @GuardedBy("this")
    private boolean _isPaused = false;
    @GuardedBy("this")
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue,
                  int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1)
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        this._executor = executor;
        this._queue = queue;
        this._maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public TaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY), maxSimultaneousTasks);
    }

    public synchronized void schedule(Runnable task) {
        // Example with a limit of 2: A and B start and C is queued; when A finishes, its listener
        // frees a slot and C starts.
        if (!hasCapacityToRun() || _isPaused) {
            _queue.add(task);
        } else {
            ListenableFutureTask<Void> wrapper = wrap(task);
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts at most one queued task; the others start as running tasks finish.
            runNextTask();
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    public synchronized void cancel(Runnable task) {
        ListenableFuture<Void> wrapper = _taskToWrapper.get(task);

        if (wrapper != null) {
            // Cancelling completes the wrapper, so its listener frees the slot and starts the next
            // queued task; a task still in the queue has no wrapper and stays queued.
            wrapper.cancel(true);
        }
    }

    public synchronized void cancelAll() {
        _queue.clear();
        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
            ListenableFuture<Void> wrapper = _taskToWrapper.get(it.next());
            // Removing through the iterator before cancel means the listener's own removal finds
            // nothing. The set is therefore not changed during iteration, which would make the
            // loop fail.
            it.remove();
            wrapper.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks() {
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task,
                null);
        wrapper.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());

        return wrapper;
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            Runnable task = _queue.poll();
            if (task != null)
                schedule(task);
        }
    }
}
