/*
 * Keeps two maps under the service's lock, both keyed by article and then by overlay id: the views
 * of loaded overlays, and the action tasks each overlay has running. onEvent turns matching
 * bindings into runnables through OverlayActionTasks, and runTask records each one as an
 * OverlayTask before handing it to the background executor. A task removes itself from the map in
 * done, whether it finished, failed or was canceled. unregisterOverlay, or a change of folio,
 * cancels what is left by interrupting it.
 */
package com.calviza.filliboyakatalog.content.overlays.binding;

import android.view.View;

import com.calviza.filliboyakatalog.content.overlays.IOverlayView;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Runs the actions that overlays bind to their events, and finds the overlay views that those
 * actions target. Overlay views register here while they are loaded (OverlayLifecycleDelegate), by
 * article and overlay id. Actions run on background threads, because a sequence blocks while it
 * sleeps or waits for its targets; the tasks an overlay started are canceled when the overlay
 * unregisters or the folio changes.
 */
@Singleton
@ThreadSafe
public class OverlayBindingActionService
{
    @Inject
    BackgroundExecutor _executor;

    /**
     * Compared by identity, so setting the same folio object again keeps all views and tasks.
     */
    @GuardedBy("this")
    private Folio _currentFolio = null;

    /**
     * A second registration under the same article and id replaces the first view.
     */
    @GuardedBy("this")
    private final Map<Article, Map<String, View>> _overlayViews = new HashMap<Article, Map<String, View>>();

    /**
     * Running tasks by the article and overlay id of the overlay that started them.
     */
    @GuardedBy("this")
    private final Map<Article, Map<String, List<FutureTask<Void>>>> _runningTasks = new HashMap<Article, Map<String, List<FutureTask<Void>>>>();

    @Inject
    public OverlayBindingActionService()
    {
    }

    /**
     * Switching to another folio cancels every running action and forgets the registered views.
     */
    public synchronized void setCurrentFolio(Folio folio)
    {
        if (_currentFolio != folio)
        {
            // Tasks are collected before the maps are cleared. FutureTask.cancel runs done on this
            // thread, and its removeTask re-enters this lock, which Java allows, then finds
            // nothing to remove.
            List<FutureTask<Void>> tasks = new ArrayList<FutureTask<Void>>();
            for (Map<String, List<FutureTask<Void>>> tasksById : _runningTasks.values())
            {
                for (List<FutureTask<Void>> overlayTasks : tasksById.values())
                {
                    tasks.addAll(overlayTasks);
                }
            }
            _runningTasks.clear();
            _overlayViews.clear();
            cancelTasks(tasks);
        }
        _currentFolio = folio;
    }

    public synchronized void registerOverlay(Article article, Overlay overlay, View view)
    {
        Map<String, View> views = _overlayViews.get(article);
        if (views == null)
        {
            views = new HashMap<String, View>();
            _overlayViews.put(article, views);
        }
        views.put(overlay.id, view);
    }

    /**
     * Forgets the overlay's view and cancels the actions it started.
     */
    public synchronized void unregisterOverlay(Article article, Overlay overlay)
    {
        Map<String, View> views = _overlayViews.get(article);
        if (views != null)
        {
            views.remove(overlay.id);
            // Empty inner maps are removed so that unloaded articles do not linger as keys.
            if (views.isEmpty())
            {
                _overlayViews.remove(article);
            }
        }

        Map<String, List<FutureTask<Void>>> tasksById = _runningTasks.get(article);
        if (tasksById != null)
        {
            // The list is taken out of the map before canceling, so each canceled task's
            // removeTask finds no list left.
            List<FutureTask<Void>> tasks = tasksById.remove(overlay.id);
            if (tasks != null)
            {
                cancelTasks(tasks);
            }
            if (tasksById.isEmpty())
            {
                _runningTasks.remove(article);
            }
        }
    }

    /**
     * @return The registered view of the article's overlay with this id, or null
     */
    public synchronized View getOverlayById(Article article, String overlayId)
    {
        Map<String, View> views = _overlayViews.get(article);
        // Null when the article has no registered views, or none under this id.
        return views != null ? views.get(overlayId) : null;
    }

    /**
     * Runs the actions of the view's bindings for this event, each on its own background thread.
     */
    public void onEvent(IOverlayView view, List<OnEventOverlayBinding> bindings, OnEventOverlayBinding.Type event)
    {
        // A view with no bindings runs nothing.
        if (bindings == null)
        {
            return;
        }

        for (OnEventOverlayBinding binding : bindings)
        {
            // Only bindings for this event that have an action run. Several matching bindings each
            // get their own task.
            if (binding.type == event && binding.action != null)
            {
                Runnable task = OverlayActionTasks.createTaskForAction(binding.action, view, view.getData().id, event, this);
                // A null task means there is nothing to run for this action.
                if (task != null)
                {
                    runTask(view, task);
                }
            }
        }
    }

    /**
     * Runs the task on a background thread on behalf of the view; it is canceled (interrupted)
     * when the view's overlay unregisters.
     *
     * @return The running task, which the caller may cancel
     */
    public Future<?> runTask(IOverlayView view, Runnable task)
    {
        // The article and overlay id are read once here and used both for the map key and for the
        // later removal.
        OverlayTask future = new OverlayTask(view.getArticle(), view.getData().id, task);

        // The task is recorded before execute. A task that finished before being added would
        // otherwise leave a stale entry behind.
        synchronized (this)
        {
            Map<String, List<FutureTask<Void>>> tasksById = _runningTasks.get(future._article);
            if (tasksById == null)
            {
                tasksById = new HashMap<String, List<FutureTask<Void>>>();
                _runningTasks.put(future._article, tasksById);
            }
            List<FutureTask<Void>> tasks = tasksById.get(future._overlayId);
            if (tasks == null)
            {
                tasks = new ArrayList<FutureTask<Void>>();
                tasksById.put(future._overlayId, tasks);
            }
            tasks.add(future);
        }

        DpsLog.d(DpsLogCategory.OVERLAYS, "Running action task of overlay %s", future._overlayId);
        _executor.execute(future);
        return future;
    }

    private synchronized void removeTask(Article article, String overlayId, FutureTask<Void> future)
    {
        Map<String, List<FutureTask<Void>>> tasksById = _runningTasks.get(article);
        if (tasksById != null)
        {
            List<FutureTask<Void>> tasks = tasksById.get(overlayId);
            if (tasks != null)
            {
                tasks.remove(future);
                if (tasks.isEmpty())
                {
                    tasksById.remove(overlayId);
                }
            }
            // Checked outside the inner block as well, so an article left without tasks is
            // dropped.
            if (tasksById.isEmpty())
            {
                _runningTasks.remove(article);
            }
        }
    }

    private static void cancelTasks(List<FutureTask<Void>> tasks)
    {
        // Copied, because a canceled task removes itself from its list.
        for (FutureTask<Void> task : new ArrayList<FutureTask<Void>>(tasks))
        {
            // Interrupts a task that is running. A task that has not started yet never runs.
            task.cancel(true);
        }
    }

    /**
     * Forgets itself once it has run or been canceled, and logs what made it fail.
     */
    private class OverlayTask extends FutureTask<Void>
    {
        final Article _article;
        final String _overlayId;

        OverlayTask(Article article, String overlayId, Runnable task)
        {
            super(task, null);
            _article = article;
            _overlayId = overlayId;
        }

        @Override
        protected void done()
        {
            // done runs after a normal finish, after a failure and after a cancel, so each task
            // removes its own entry in every case.
            removeTask(_article, _overlayId, this);

            // get on a canceled task would throw CancellationException, so canceled tasks are
            // skipped.
            if (!isCancelled())
            {
                try
                {
                    get();
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OVERLAYS, e.getCause(), "Action task of overlay %s failed", _overlayId);
                }
                catch (InterruptedException e)
                {
                    // Restores the thread's interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
