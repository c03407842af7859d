/*
 * Holds one StateView per state of a multi-state overlay, stacked at full size with only the
 * current one visible, and switches between them in showState, which also saves the index to the
 * data store. Bound actions arrive in executeAction and are run on the UI thread. A slideshow is a
 * sleep-then-next sequence built by PlaySlideshowTaskFactory and run by the binding service; its
 * Future is shared between the UI thread and the autostart thread under the view's monitor. The
 * lifecycle delegate passes each event to every state, sends only the shown state into view, and
 * stops the slideshow whenever the overlay leaves view or focus.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.overlays.binding.IOverlayActionTarget;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayActionTasks;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.MultiStateOverlay;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.OverlayAction;
import com.calviza.filliboyakatalog.foliomodel.OverlayActionGroup;
import com.calviza.filliboyakatalog.foliomodel.SleepOverlayAction;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time (a slideshow). Actions aimed at it go to a
 * state (GO_TO_STATE, NEXT_STATE, PREVIOUS_STATE; next and previous wrap around), play the
 * slideshow (PLAY: each following state in turn until the last), stop it (PAUSE) or go back to the
 * first state (RESET). An autostarting overlay plays once it has been in view for its delay. The
 * current state is kept in the overlay data store, so a view built again for the overlay shows
 * the same state.
 */
public class MultiStateOverlayView extends FrameLayout implements IOverlayView, IOverlayActionTarget, ITrackableOverlay
{
    /**
     * How long each state shows while the slideshow plays; the folio model gives no interval.
     */
    static final int SLIDESHOW_INTERVAL_MS = 2000;

    /**
     * Builds the task that plays the slideshow: a sequence that waits the interval and moves to
     * the next state, once for each state after the current one. It runs through the binding
     * service like any other bound action.
     */
    public static class PlaySlideshowTaskFactory
    {
        /**
         * The step count and interval come from startSlideshow, which passes the number of states
         * after the current one and SLIDESHOW_INTERVAL_MS.
         */
        public Runnable createTask(MultiStateOverlayView view, int stepCount, int intervalMs, OverlayBindingActionService bindingService)
        {
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = intervalMs;

            OverlayAction next = new OverlayAction();
            next.type = OverlayAction.Type.NEXT_STATE;

            OverlayActionGroup group = new OverlayActionGroup();
            group.type = OverlayActionGroup.Type.SEQUENCE;
            group.actions.add(sleep);
            group.actions.add(next);
            // Each loop sleeps first and then moves on, so the shown state stays up for a full
            // interval before the first change.
            group.loopCount = stepCount;

            // The task targets this view, so each NEXT_STATE comes back through executeAction and
            // reaches showState on the UI thread like any user action.
            return OverlayActionTasks.createTaskForAction(group, view, view.getData().id, OnEventOverlayBinding.Type.CLICK, bindingService);
        }
    }

    /**
     * Set by the application graph injection in the constructor; the lifecycle delegate reads it,
     * so it has to be injected before that delegate is built.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayBindingActionService _bindingService;
    private final OverlayTracker _tracker;
    /**
     * One view per overlay state, in the model's order, so an index here is also an index into
     * _overlay.states.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Index of the visible state; it only changes in showState, and the constructor may restore it
     * from the data store.
     */
    private int _currentIndex = 0;
    /**
     * Future of the running slideshow task, or null; it is read and written only while holding
     * this view's monitor because the autostart thread and the UI thread both reach it.
     */
    private Future<?> _slideshow = null;

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context, Orientation orientation,
            OverlayFactory overlayFactory, ActivityLifecycleService activityLifecycleService, PlaySlideshowTaskFactory slideshowTaskFactory,
            SignalFactory signalFactory, ThreadUtils threadUtils, OverlayBindingActionService bindingService)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (overlay == null)
        {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _bindingService = bindingService;
        _tracker = new OverlayTracker(overlay, article, OverlayType.MULTI_STATE);

        if (_overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // A stored value is used only if it is an Integer inside the state list; anything else,
        // including null or an index from a model with fewer states, leaves the first state shown.
        Object storedIndex = dataStore != null ? dataStore.retrieveDataForOverlay(overlay) : null;
        if (storedIndex instanceof Integer && (Integer) storedIndex >= 0 && (Integer) storedIndex < overlay.states.size())
        {
            _currentIndex = (Integer) storedIndex;
        }

        // _folioViewUtils is already set here by the injection at the top of the constructor.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        for (int i = 0; i < overlay.states.size(); i++)
        {
            StateView stateView = overlayFactory.createStateView(context, article, overlay.states.get(i), dataStore, orientation, _tracker);
            // With no bounds the states never get parent bounds, so StateView falls back to a
            // scale of 1 and an offset of 0.
            if (bounds != null)
            {
                stateView.setParentBounds(bounds);
            }
            // INVISIBLE rather than GONE keeps the hidden states measured and laid out, so a
            // switch needs no new layout pass.
            stateView.setVisibility(i == _currentIndex ? View.VISIBLE : View.INVISIBLE);
            addView(stateView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            _stateViews.add(stateView);
        }

        // The overlay's autoStart and autoStartDelay go to the delegate, which calls onAutoStart
        // once the overlay has been in view for that delay.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, overlay.autoStart, overlay.autoStartDelay, _executor,
                activityLifecycleService)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                // The hidden states get onNear(0) so their content stays loaded and a later switch
                // shows it straight away.
                for (int i = 0; i < _stateViews.size(); i++)
                {
                    // Only the shown state is in view; the others stay loaded.
                    if (i == _currentIndex)
                        _stateViews.get(i).getLifecycleDelegate().onInView();
                    else
                        _stateViews.get(i).getLifecycleDelegate().onNear(0);
                }
                setReadyToDisplay(true);
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onNear(subPriority);
                setReadyToDisplay(true);
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                // Leaving view, focus or the page stops the slideshow; the current state is kept,
                // so a new PLAY continues from it.
                stopSlideshow();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onFar(subPriority);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                stopSlideshow();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onOutside();
                setReadyToDisplay(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                stopSlideshow();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onExitFar();
                setReadyToDisplay(false);
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                stopSlideshow();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onUnfocus();
            }

            /**
             * Runs on the autostart executor's thread.
             */
            @Override
            public void onAutoStart()
            {
                // Records an automatic start before the slideshow begins; startSlideshow posts its
                // work to the UI thread, so calling it from this thread is allowed.
                _tracker.trackStart(true);
                startSlideshow();
            }
        };
    }

    /**
     * Runs the action on the UI thread and reports it done there.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // Actions can come from binding tasks on other threads, and showState touches views and
        // _currentIndex, so the whole switch runs on the UI thread.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int count = _stateViews.size();
                switch (action.type)
                {
                    case GO_TO_STATE:
                        // A missing state id only logs a warning; the state does not change and
                        // done() still runs.
                        int index = indexOfState(action.stateId);
                        if (index >= 0)
                            showState(index);
                        else
                            DpsLog.w(DpsLogCategory.OVERLAYS, "Multi-state overlay %s has no state %s", _overlay.id, action.stateId);
                        break;
                    case NEXT_STATE:
                        // Wraps forward: with 3 states and index 2, (2 + 1) % 3 = 0 shows the
                        // first state again.
                        if (count > 0)
                            showState((_currentIndex + 1) % count);
                        break;
                    case PREVIOUS_STATE:
                        // Adding count keeps the left side of % from going negative, since Java's
                        // % keeps the dividend's sign: from index 0 with 3 states, (0 - 1 + 3) % 3
                        // = 2.
                        if (count > 0)
                            showState((_currentIndex - 1 + count) % count);
                        break;
                    case PLAY:
                        startSlideshow();
                        break;
                    case PAUSE:
                        stopSlideshow();
                        break;
                    case RESET:
                        resetToInitialState();
                        break;
                }
                // Called for every action type, including unmatched ones, so a sequence waiting on
                // this action always goes on.
                delegate.done();
            }
        });
    }

    /**
     * Plays from the current state to the last one; from the last state it starts over at the
     * first.
     */
    void startSlideshow()
    {
        // A slideshow whose Future is still running is left as it is, so a second PLAY or an
        // autostart does not start a parallel one.
        synchronized (this)
        {
            if (_slideshow != null && !_slideshow.isDone())
            {
                return;
            }
        }

        final int count = _stateViews.size();
        // With zero or one state there is nothing to step through.
        if (count < 2)
        {
            return;
        }

        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // From the last state the slideshow starts over; this runs before the step count
                // is computed so the count uses the new index.
                if (_currentIndex == count - 1)
                {
                    showState(0);
                }
                // Example with 4 states: from index 1 the count is 4 - 1 - 1 = 2 (to 2, then 3);
                // from index 3 the view first returns to 0 and the count becomes 3.
                Runnable task = _slideshowTaskFactory.createTask(MultiStateOverlayView.this, count - 1 - _currentIndex, SLIDESHOW_INTERVAL_MS,
                        _bindingService);
                if (task != null)
                {
                    synchronized (MultiStateOverlayView.this)
                    {
                        // The Future is stored under the monitor so stopSlideshow on another
                        // thread sees it and can cancel it.
                        _slideshow = _bindingService.runTask(MultiStateOverlayView.this, task);
                    }
                }
            }
        });
    }

    synchronized void stopSlideshow()
    {
        if (_slideshow != null)
        {
            // Cancels with interrupt so a task sleeping between states stops at once; clearing the
            // field lets the next startSlideshow begin a new one.
            _slideshow.cancel(true);
            _slideshow = null;
        }
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    /**
     * Stops the slideshow and shows the first state, with every state's overlays reset.
     */
    @Override
    public void resetToInitialState()
    {
        // The slideshow stops first so a running task cannot move the state again after the reset.
        stopSlideshow();
        for (StateView stateView : _stateViews)
        {
            stateView.resetToInitialState();
        }
        // showState(0) does nothing when the first state is already shown, so the data store keeps
        // what it had in that case.
        if (!_stateViews.isEmpty())
        {
            showState(0);
        }
        _tracker.trackStop();
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    /**
     * The sum of every state's estimate, hidden states included, since the hidden ones are kept
     * loaded too.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        int estimate = 0;
        for (StateView stateView : _stateViews)
        {
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    private int indexOfState(String stateId)
    {
        for (int i = 0; i < _overlay.states.size(); i++)
        {
            String id = _overlay.states.get(i).id;
            // States with a null id never match, and a null stateId matches nothing, so the result
            // is -1.
            if (id != null && id.equals(stateId))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the state and hides the shown one; the state views' lifecycle follows while in view.
     * UI thread only.
     */
    private void showState(int index)
    {
        // Switching to the shown state is skipped, which also skips storing the index and the
        // lifecycle calls.
        if (index == _currentIndex)
        {
            return;
        }

        StateView oldView = _stateViews.get(_currentIndex);
        StateView newView = _stateViews.get(index);
        // The index is stored at once so a view built again for this overlay, as in the
        // constructor, opens on the same state.
        _currentIndex = index;
        if (_dataStore != null)
        {
            _dataStore.storeDataForOverlay(_overlay, Integer.valueOf(index));
        }

        // The new state is made visible before the old one is hidden, so no frame shows neither of
        // them.
        newView.setVisibility(View.VISIBLE);
        oldView.setVisibility(View.INVISIBLE);
        // Outside IN_VIEW every state already got the same near, far or outside event, so only an
        // in-view switch needs to swap which state is in view.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            oldView.getLifecycleDelegate().onNear(0);
            newView.getLifecycleDelegate().onInView();
        }
    }
}
