/*
 * Builds a horizontally scrolling strip of article views inside a drawer layout and decides which
 * articles stay loaded and at what content lifecycle state. The constructor injects dependencies,
 * inflates the views and subscribes to the folio's scroll-position signal. The first size callback
 * then creates the scroll view, computes the folio scale, sets the starting position and
 * subscribes to the activity and memory signals. User scrolling flows from onScrollChanged into
 * the folio's scroll position and back through that signal to handleScrollPositionChange. When the
 * memory manager's invalidate signal fires, updateContentLifecycleWindows hands window locations
 * outward from the focus article and estimates memory. Article controllers move between the loaded
 * and unloaded sparse arrays, both keyed by article index.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.analytics.AnalyticsFolioController;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.folioview.FolioActivity;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.toc.TocListView;
import com.calviza.filliboyakatalog.folioview.view.FolioDrawerLayout;
import com.calviza.filliboyakatalog.folioview.view.FolioView;
import com.calviza.filliboyakatalog.folioview.view.ScrollView2D;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.collection.SignalingArrayList;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.CollectionUtils;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.DpsIterator;
import com.calviza.filliboyakatalog.utils.concurrent.CalledFromWrongThreadException;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Responsible for managing the view hierarchy of all the articles in the 
 * current folio.
 * @see ScrollView2D.ScrollListener
 * @see ViewController
 */
public class FolioViewController implements ScrollView2D.ScrollListener, ViewController {
    /**
     * Used when the ScaleUpFoliosMaximum setting is absent. getScaleUpFoliosMaximum also raises
     * any value below 1 up to 1.
     */
    public static final float SCALE_UP_FOLIOS_MAXIMUM_DEFAULT = 1.0f;
    /**
     * Sizes _controllerAtWindowLocation and bounds every loop that indexes it by WindowLocation
     * ordinal.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
    /**
     * The injected fields stay null until the inject call in the constructor, so nothing may use
     * them before that call.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewModel _folioViewModel;

    /**
     * onDestroy sets this to null, and the activity paused and post-resume handlers check it so
     * they do nothing afterwards.
     */
    private Folio _folio = null;
    /** Indices of the articles visible at the most recent scroll change */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;
    private final FolioDrawerLayout _drawerLayout;  // The drawer layout, this layout wraps the toc list view and the folio view
    private final TocListView _tocView;  // The view used to display the toc list
    private final FolioView _folioView;  // The view used to display the folio of articles without the toc
    private ScrollView2D _scrollView = null;  // The scrollview responsible for scrolling between articles
    /**
     * An article index is kept in at most one of these two arrays, and disableArticleController
     * throws if a move would break that. Controllers in the unloaded array keep their views in the
     * scroll view and are re-enabled instead of being rebuilt.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;  // Set of ArticleViewControllers that have been loaded
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;  // Set of ArticleViewControllers that were created, but unloaded
    /**
     * Stays 1 until layoutFolioScrollView runs, and every controller created afterwards is given
     * it.
     */
    private float _folioScale = 1.0f;

    /**
     * Set when a window update is requested while a memory pass is already running, and the update
     * reruns once that pass ends.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused = false;
    /**
     * Only the latest message received while paused is kept, so several paused scroll changes are
     * replayed as a single change.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * A scratch set of window locations that are still free during one pass of
     * updateContentLifecycleWindows, reset at the start of every pass.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /** Mapping of every window location to an article view controller */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Receives both the folio's own scroll changes and those from other senders, and
     * handleScrollPositionChange tells them apart by the sender.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                handleScrollPositionChange(message);
            }
        };

    private final Signal.Handler<Activity> _activityPausedHandler =
        new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity activity) {
                if (activity instanceof FolioActivity && _folio != null) {
                    _activityPaused = true;
                }
            }
        };

    /**
     * Clears the pause and replays any scroll change held back while paused, so the visibility,
     * analytics and scroll updates that were skipped still happen.
     */
    private final Signal.Handler<Activity> _activityPostResumeHandler =
        new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity message) {
                if (message instanceof FolioActivity && _folio != null) {
                    _activityPaused = false;
                    if (_scrollChangeWhilePaused != null) {
                        handleScrollPositionChange(_scrollChangeWhilePaused);
                        _scrollChangeWhilePaused = null;
                    }
                }
            }
        };

    /**
     * Removes the four subscriptions that initializeViews added. The folio scroll subscription is
     * removed in onDestroy instead.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler =
        new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity activity) {
                if (activity instanceof FolioActivity) {
                    _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                    _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                    _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                    _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
                }
            }
        };

    /**
     * Uses _folio without a null check, which works because onDestroy removes this handler before
     * it sets _folio to null.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler =
        new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void message) {
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        };

    /**
     * Injection has to run first because the next steps use _viewFactory, and the constructor
     * throws IllegalArgumentException if either argument is null.
     */
    FolioViewController(Folio folio, Context ctx) {
        if (folio == null)
            throw new IllegalArgumentException("Folio must not be null.");
        if (ctx == null)
            throw new IllegalArgumentException("Context must not be null.");

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = ctx;
        _folio = folio;
        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // The inflated layout must hold a TocListView and a FolioView under these ids, otherwise
        // the casts or later calls fail.
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.toc_listview);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folio_view);

        // The scroll view is built only when a size is known, because the folio scale depends on
        // the measured width and height.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                initializeViews(width, height);
            }
        });

        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    private void initializeViews(int width, int height) {
        // Only the first size change builds the views. Later size changes, such as after a
        // rotation, only log and do not lay out again.
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(FolioViewController.this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.DISTANCE_HALF);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            _folioView.addView(_scrollView);
            // Layout runs before any positioning so that scrolling to the current position acts on
            // content that is already sized and scaled.
            layoutFolioScrollView(width, height);

            // At BEGINNING a right-binding folio opens on its last article and any other folio
            // opens on its first. An empty article list throws IndexOutOfBoundsException here.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                if (_folio.isRightBinding()) {
                    Article lastArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(lastArticle);
                } else {
                    Article firstArticle = _folio.getArticles().get(0);
                    _navController.setFolioPosition(firstArticle);
                }
            } else {
                scrollToCurrentPosition();
            }
            updateAnalyticsFolioPosition();

            // These subscriptions are added only once the views exist, so lifecycle and memory
            // events cannot reach a controller that has not been laid out.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            // Asks the memory manager to recompute content windows now that the scroll view and
            // starting position are set.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    private void updateAnalyticsFolioPosition() {
        int focusIndex = _folio.getScrollPosition().getFocusIndex();
        Article focusArticle = _folio.getArticles().get(focusIndex);
        _analyticsFolioController.updateAnalyticsArticleInformation(focusArticle, null, _folio);
    }

    /**
     * Three separate checks each react to a different part of the change. A changed visible range
     * updates visibility, a changed focus updates analytics and invalidates memory windows, and a
     * change from another sender moves the scroll view.
     */
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message) {
        if (_activityPaused) {
            _scrollChangeWhilePaused = message;
        } else {
            ScrollPosition oldPosition = message.getOldValue();
            ScrollPosition newPosition = message.getNewValue();

            if (oldPosition.getFirstIndex() != newPosition.getFirstIndex() ||
                    oldPosition.getLastIndex() != newPosition.getLastIndex()) {
                handleImmediateVisibilityChange(newPosition);
            }
            if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                updateAnalyticsFolioPosition();
                _memoryManager.onLifecycleWindowsInvalidated();
            }
            // Changes made by onScrollChanged carry this as the sender and are skipped, so the
            // scroll view is not jumped back while the user is dragging.
            if (message.getSender() != this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Computes the folio scale for the given view size and sets the dimensions
     * of the scrollview accordingly.
     */
    private void layoutFolioScrollView(int folioViewWidth, int folioViewHeight) {
        // The scale is the smaller of the two fit ratios, capped at the maximum. For a 1024x768
        // folio in a 2048x1200 view the ratios are 2.0 and 1.5625, so the default cap gives 1.0
        // and a cap of 2.0 gives 1.5625 with a scaled size of 1600x1200. A 512x600 view gives 0.5
        // and a scaled size of 512x384.
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int curWidth = folioDimensions.width;
        int curHeight = folioDimensions.height;
        float maximum = getScaleUpFoliosMaximum();
        _folioScale = Math.min(
            Math.min(
                (float) folioViewWidth / curWidth,
                (float) folioViewHeight / curHeight),
            maximum);
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        int scaledWidth = Math.round(curWidth * _folioScale);
        int scaledHeight = Math.round(curHeight * _folioScale);

        _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledWidth, scaledHeight), true);

        // The scroll view is centered in the folio view, and any space the aspect ratio leaves
        // over surrounds it.
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(scaledWidth, scaledHeight, android.view.Gravity.CENTER);
        _scrollView.setLayoutParams(params);

        int numArticles = _folio.getArticles().size();
        // The content is one unscaled page-sized chunk per article laid side by side, with
        // snapping only in the horizontal direction.
        _scrollView.setDimensionsOfScrollableContent(
            ScrollView2D.SnappingType.HORIZONTAL_ONLY, curWidth, numArticles, curHeight, 1.0f);
    }

    private float getScaleUpFoliosMaximum() {
        Float configSetting = _settingsService.getFloat("ScaleUpFoliosMaximum");
        float configOrDefault = (configSetting == null) ? SCALE_UP_FOLIOS_MAXIMUM_DEFAULT : configSetting;
        // Because the cap is at least 1, it never stops a folio from shrinking to fit and only
        // limits scaling up. A null setting gives 1.0, 0.8 becomes 1.0, and 2.5 stays 2.5.
        return Math.max(configOrDefault, 1.0f);
    }

    // /////////////////////////////////////////////////////////
    // MANAGE CONTENT LIFE CYCLE WINDOWS 
    // /////////////////////////////////////////////////////////

    private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {
        // Throws CalledFromWrongThreadException off the main thread. If a memory pass is already
        // active, it only marks that another update is needed.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        } else if (_memoryManager.isMemoryPassActive()) {
            _needsLifecycleWindowUpdate = true;
        } else {
            // Each pass starts with every window location free and no controller assigned to any
            // location.
            _memoryManager.startMemoryPass();
            _remainingWindowSize.setLocationsToInitialValues();
            for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            // Loaded controllers that the loop never reaches stay in this set and are disabled
            // after the loop.
            Set<ArticleViewController> unvisitedControllers =
                CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            Set<ArticleViewController> visitedControllers = new HashSet<ArticleViewController>();

            SignalingArrayList<Article> articles = _folio.getArticles();
            int focusIndex = scrollPosition.getFocusIndex();

            // The traversal type asks for articles starting at the focus and moving outward,
            // taking the higher index first on each step.
            DpsIterator<Article> iter = 
                new DpsIterator<Article>(articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // These hold how far the walk has reached on each side, and the stopping tests use
            // them to tell whether a side still has articles left.
            int furthestRightIndex = focusIndex;
            int furthestLeftIndex = focusIndex;
            while (iter.hasNext()) {
                // The index is read before next() so that articles skipped by the continue checks
                // still advance the iterator.
                int index = iter.getIndexOfNextItem();
                if (index > focusIndex) {
                    furthestRightIndex = index;
                } else if (index < focusIndex) {
                    furthestLeftIndex = index;
                }

                Article article = iter.next();

                // A side whose locations are used up is skipped, but the walk goes on in case the
                // other side still has free locations.
                if (index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                } else if (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                // For 10 articles with the focus at 2 and an article at index 5, a right-binding
                // folio gives 10-5-1-2 = 2 and any other folio gives 5-2 = 3.
                int distanceFromFocus;
                if (_folio.isRightBinding()) {
                    distanceFromFocus = articles.size() - article.getIndex() - 1 - focusIndex;
                } else {
                    distanceFromFocus = article.getIndex() - focusIndex;
                }

                ArticleViewController controller = getArticleController(article, index, distanceFromFocus, distanceFromFocus == 0);
                unvisitedControllers.remove(controller);
                WindowSize windowForArticle = controller.getWindowSize();
                // The focus article may take any still-free location and is also placed IN_VIEW at
                // the center. An article on one side may take only that side's free locations.
                if (index == focusIndex) {
                    windowForArticle.copyEnabledWindowLocations(_remainingWindowSize);
                    windowForArticle.setCenterLocation(WindowLocation.IN_VIEW);
                } else if (index > focusIndex) {
                    windowForArticle.copyEnabledRightWindowLocations(_remainingWindowSize);
                } else {
                    windowForArticle.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                controller.updateWindowSize(windowForArticle);
                // Whatever the controller took is marked used, so later articles cannot claim it.
                _remainingWindowSize.disableFrom(windowForArticle);
                for (WindowLocation windowLocation : WindowLocation.values()) {
                    if (windowForArticle.get(windowLocation)) {
                        int arrayIndex = windowLocation.ordinal();
                        // A location claimed twice means the remaining window was not reduced, so
                        // the method throws instead of overwriting the earlier controller.
                        if (_controllerAtWindowLocation[arrayIndex] != null) {
                            throw new IllegalStateException("Article controller was not null at location " + windowLocation);
                        }
                        _controllerAtWindowLocation[arrayIndex] = controller;
                        visitedControllers.add(controller);
                    }
                }
                // After the focus, the walk stops once nothing is free. After a right article it
                // continues while right locations remain, or while left locations remain and
                // articles still exist left of furthestLeftIndex. Left articles use the mirrored
                // test.
                if (index == focusIndex) {
                    if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                        break;
                    }
                } else if (index > focusIndex) {
                    if (_remainingWindowSize.containsEnabledRightSideWindowLocation() ||
                            (furthestLeftIndex > 0 && _remainingWindowSize.containsEnabledLeftSideWindowLocation()) ) {
                        continue;
                    } else {
                        break;
                    }
                } else { // index < focusIndex
                    if (_remainingWindowSize.containsEnabledLeftSideWindowLocation() ||
                            (furthestRightIndex < (articles.size() - 1) &&
                                    _remainingWindowSize.containsEnabledRightSideWindowLocation()) ) {
                        continue;
                    } else {
                        break;
                    }
                }
            }

            // Disabling moves each controller from the loaded array to the unloaded one and
            // removes its content.
            for (ArticleViewController controller : unvisitedControllers) {
                disableArticleController(controller);
            }
            for (ArticleViewController controller : visitedControllers) {
                controller.onLifecycleUpdateStarting();
            }
            // first set the controller distance from focus article, then reset the scale
            // of the articles that are not in focus.
            for (ArticleViewController controller : visitedControllers) {
                // Here the distance is the raw index difference, and every article other than the
                // focus has its scale reset.
                int distanceFromFocusIndex = controller.getIndex() - focusIndex;
                controller.setDistanceFromFocusArticle(distanceFromFocusIndex, distanceFromFocusIndex == 0);
                if (distanceFromFocusIndex != 0) {
                    controller.setArticleScaleToDefault();
                }
            }
            // Memory estimates are added in ordinal order, and the first one that fails stops the
            // loop. If no estimate fails, memoryOverflowIndex ends at WINDOW_LOCATION_LENGTH and
            // the FAR loop below does nothing.
            int memoryOverflowIndex;
            for (memoryOverflowIndex = 0;
                 memoryOverflowIndex < WINDOW_LOCATION_LENGTH;
                 memoryOverflowIndex++) {
                ArticleViewController controller = _controllerAtWindowLocation[memoryOverflowIndex];
                if (controller != null) {
                    boolean selectedState = controller.addMemoryEstimate(WindowLocation.values()[memoryOverflowIndex]);
                    if (!selectedState) {
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. " +
                            "Setting FAR on all remaining content starting with window location %s",
                            WindowLocation.values()[memoryOverflowIndex]);
                        break;
                    }
                }
            }
            // The FAR states are applied before the normal ones. If ordinal 3 fails, locations 3
            // and up are set to FAR, including the one that failed, and locations 0 to 2 keep
            // their own lifecycle state.
            for (int i = memoryOverflowIndex; i < WINDOW_LOCATION_LENGTH; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                }
            }
            for (int i = 0; i < memoryOverflowIndex; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    WindowLocation location = WindowLocation.values()[i];
                    controller.setContentLifecycle(location, location.getLifecycleState());
                }
            }

            // The pass ends before the deferred rerun so that the rerun can start a pass of its
            // own, and it uses the folio's position at that moment.
            _memoryManager.endMemoryPass();
            if (_needsLifecycleWindowUpdate) {
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        }
    }

    // /////////////////////////////////////////////////////////
    // IMMEDIATE VISIBILITY (UI THREAD) WINDOWS 
    // /////////////////////////////////////////////////////////

    private void handleImmediateVisibilityChange(ScrollPosition currentScrollPosition) {
        // If articles 3 and 4 were visible and the range is now 4 to 5, articles 4 and 5 are set
        // visible and 3 is set invisible. Newly visible articles may get a controller created
        // here, while articles that drop out of view are only changed if their controller is still
        // loaded.
        HashSet<Integer> lastIterationArticles = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();
        for (int i = currentScrollPosition.getFirstIndex(); i <= currentScrollPosition.getLastIndex(); i++) {
            Article article = _folio.getArticles().get(i);
            getArticleController(article, i, i - currentScrollPosition.getFocusIndex(), true).setImmediateVisibility(true);
            lastIterationArticles.remove(i);
            _lastVisibleWindowSet.add(i);
        }
        for (Integer index : lastIterationArticles) {
            ArticleViewController controller = _loadedArticleControllers.get(index);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /////////////////////////////////////////////////////////
    // MANAGING ARTICLE VIEW CONTROLLERS LIFE CYCLE 
    ///////////////////////////////////////////////////////// 

    @Override
    public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // the focus only moves once both edges of the viewport are on the same side of it
        int firstIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int lastIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int focusIndex = _folio.getScrollPosition().getFocusIndex();

        // With the focus at 3, a viewport covering 4 to 5 moves the focus to 4 and one covering 1
        // to 2 moves it to 2. A viewport covering 2 to 4 straddles the focus and leaves it at 3.
        if (firstIndex >= focusIndex && lastIndex > focusIndex) {
            focusIndex = firstIndex;
        } else if (firstIndex < focusIndex && lastIndex <= focusIndex) {
            focusIndex = lastIndex;
        }

        ScrollPosition newPosition = new ScrollPosition(scrollX, firstIndex, lastIndex, focusIndex);
        // Passing this as the sender keeps handleScrollPositionChange from scrolling the view back
        // while the user drags.
        _folio.setScrollPosition(newPosition, this, false);
    }

    @Override
    public View getView() {
        // Returns the drawer layout rather than the folio view, so the table of contents list is
        // included.
        return _drawerLayout;
    }

    /**
     * The folio's handlers are removed before _folio is set to null because
     * _updateContentLifecycleHandler reads it.
     */
    public void onDestroy() {
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            _folio = null;
        }
        if (_tocView != null) {
            _tocView.onDestroy();
        }
        // The loop iterates over a clone because disableArticleController removes entries from
        // _loadedArticleControllers.
        SparseArray<ArticleViewController> articleControllers = _loadedArticleControllers.clone();
        for (int i = 0; i < articleControllers.size(); i++) {
            disableArticleController(articleControllers.valueAt(i));
        }
        articleControllers.clear();
        _analyticsFolioController.notifyOfRemovingFolio();
    }

    private void disableArticleController(ArticleViewController controller) {
        // Content is removed before the checks, so a failed check still leaves that controller
        // disabled.
        controller.removeContentAndDisableController();
        int articleIndex = controller.getIndex();
        if (_loadedArticleControllers.get(articleIndex) == null) {
            throw new IllegalStateException("Cannot remove article at index " + articleIndex + ". Controller not found.");
        }
        _loadedArticleControllers.remove(articleIndex);
        if (_unloadedArticleControllers.get(articleIndex) != null) {
            throw new IllegalStateException("We already created a controller for article with index " + articleIndex);
        }
        _unloadedArticleControllers.put(articleIndex, controller);
    }

    /**
     * This creates a new ArticleViewController for a given article or obtains a 
     * previously loaded ArticleViewController if available.
     */
    private ArticleViewController getArticleController(Article article, int actualArticleIndex, int articleDistanceFromFocus, boolean inFocus) {
        ArticleViewController controller = _loadedArticleControllers.get(actualArticleIndex);

        if (controller == null) {
            controller = _unloadedArticleControllers.get(actualArticleIndex);
            if (controller == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s",
                    actualArticleIndex, article.getId());
                controller = _controllerFactory.createArticleController(
                    article, actualArticleIndex, _context, articleDistanceFromFocus, inFocus, _folioScale);

                Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    folioDimensions.width,
                    folioDimensions.height);
                // The margin is in unscaled units, so with a 1024-wide folio article 3 starts at
                // 3072, matching the chunk layout set in layoutFolioScrollView.
                params.leftMargin = folioDimensions.width * actualArticleIndex;

                // The view id is set to the article index.
                controller.getView().setId(actualArticleIndex);
                _scrollView.addView(controller.getView(), params);
                updateFlattenedArticlePosition(controller, articleDistanceFromFocus);
            } else {
                _unloadedArticleControllers.remove(actualArticleIndex);
                controller.enableController();
                updateFlattenedArticlePosition(controller, articleDistanceFromFocus);
                controller.setDistanceFromFocusArticle(articleDistanceFromFocus, inFocus);
            }
            _loadedArticleControllers.put(actualArticleIndex, controller);
        } else {
            updateFlattenedArticlePosition(controller, articleDistanceFromFocus);
        }

        return controller;
    }

    /**
     * This only acts on horizontal articles away from the focus. Those before the focus are
     * positioned at their last page and those after it at their first, so scrolling into either
     * neighbour reaches its nearest page first.
     */
    private void updateFlattenedArticlePosition(ArticleViewController controller, int articleDistanceFromFocus) {
        // Horizontal articles before the focus article are positioned at their last page,
        // those after it at their first page.
        if (articleDistanceFromFocus != 0) {
            Article article = controller.getArticle();
            if (articleDistanceFromFocus < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.LAST);
            } else if (articleDistanceFromFocus > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    /**
     * Scrolls to the focus article of the current folio scroll position.
     */
    private void scrollToCurrentPosition() {
        int articleWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // The x position is in unscaled units. For a 1024-wide folio with the focus at 2 it is
        // 2048, and scrollToScaledPosition receives that value.
        int currentX = articleWidth * _folio.getScrollPosition().getFocusIndex();
        _scrollView.scrollToScaledPosition(currentX, 0);
    }
}
