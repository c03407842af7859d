/*
 * Wraps one article in a container view that shows either an info placeholder or the content built
 * by an ArticleViewContentController, then forwards focus, visibility, window and lifecycle calls
 * to that content controller once it exists. The constructor injects dependencies from the
 * application graph, then initContentViews chooses between content and placeholder, using cached
 * article data from disk while the manifest is not loaded. A change-signal handler watches
 * "isArticleManifestLoaded" and posts a runnable to the UI thread that builds or refreshes the
 * content and tells the memory manager its lifecycle windows are stale.
 * removeContentAndDisableController detaches that handler, and enableController attaches it again
 * and refreshes the content.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities;
import com.calviza.filliboyakatalog.folioview.view.ArticleInfoView;
import com.calviza.filliboyakatalog.folioview.view.ArticleView;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

/**
 * Responsible for managing article views, including creating
 * instances of the appropriate view controllers to display article content.
 */
public class ArticleViewController implements ViewController {
    /**
     * These injected fields are filled by the inject call in the constructor and stay null before
     * it runs, so nothing may use them earlier.
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ArticleCacheUtilities _articleCacheUtilities;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    NavigationController _navController;
    
    /**
     * Container returned by getView; it holds the placeholder or the content view as its child,
     * and the container itself is never replaced.
     */
    private final ArticleView _articleView;
    private Article _article = null;
    private int _index = -1;
    /**
     * Descriptor read from the cache when the manifest is not loaded yet; it is passed to the
     * content controller factory and set back to null once the manifest is loaded, so later builds
     * use manifest data.
     */
    private ArticleDescriptor _cachedArticle = null;

    private Context _context = null;
    /**
     * Stays null in placeholder state, and the forwarding methods below skip it then; in this
     * class it is only assigned in displayArticleContent and never reset to null.
     */
    private ArticleContentViewController _contentController = null;
    
    /**
     * Placeholder shown while no content controller exists; it is created and removed only inside
     * synchronized(this), so adding it and replacing it cannot interleave.
     */
    private ArticleInfoView _articleInfoView;

    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    
    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1.0f;

    /**
     * A single Runnable instance is kept so each manifest-load event posts the same work to the UI
     * thread.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Listens for the article manifest to be loaded to update the view 
     * as content becomes available.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler
        = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
                    // A right binding article at its beginning gets its position reset before the
                    // content is rebuilt, as in initContentViews.
                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
                            && _article.getFolio().isRightBinding()) {
                        resetRightBindingPositionToBeginning();
                    }
                    // Cleared so the content is built from the loaded manifest rather than the
                    // cached descriptor.
                    _cachedArticle = null;
                    // Posted to the UI thread because the runnable adds and removes views.
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    break;
                }
            }
        }
    };
    
    
    ArticleViewController(Article article, int index, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale) {
        
        // Checked before injection, so bad arguments fail without touching the graph.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }
        // Must run before createArticleView below, which needs _viewFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        
        // The container must exist before initContentViews, which adds child views to it.
        _articleView = _viewFactory.createArticleView(_context);
        initContentViews();
    }
    
    /**
     * Displays the article content if the manifest is loaded or cached
     * article data is available. Otherwise, an article info view is shown
     * until the manifest is loaded.
     */
    private void initContentViews() {
        _cachedArticle = null;
        // Snapshot taken before the handler is attached; the check after addSignalHandlers
        // compares against it.
        boolean articleDataAvailable = _article.isArticleManifestLoaded();
        if (!articleDataAvailable) {
            File articleRoot = _article.getRoot();
            // May return null, in which case no content is built here and the placeholder is shown
            // below.
            _cachedArticle = _articleCacheUtilities.readCachedArticleData(articleRoot);
        }
        
        // displayArticleContent still builds nothing if the article has no current tiles.
        if (articleDataAvailable || _cachedArticle != null) {
            displayArticleContent();
        }
        
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && 
                _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }
        
        addSignalHandlers();

        if (!articleDataAvailable && _article.isArticleManifestLoaded()) {
            // This is needed since the signal handler won't update the content
            // view if the article manifest loaded before the handler was added.
            _cachedArticle = null;
            displayArticleContent();
        }
        
        // Pairs with the synchronized block in displayArticleContent, so the placeholder is not
        // added after the UI-thread runnable has already created the content controller.
        synchronized (this) {
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                _articleInfoView = (ArticleInfoView) 
                        ((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.view_article_info, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }
    
    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }
        
    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }
    
    /**
     * Moves the article to its beginning, which is the last boundary for a
     * horizontal article in a right binding folio.
     */
    private void resetRightBindingPositionToBeginning() {
        // Example: in a right binding folio whose article is currently laid out horizontally, the
        // boundary is LAST; for a vertical layout it is FIRST.
        _navController.setArticlePosition(
            _article.getId(),
            (_article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL)
                ? NavigationController.ArticleBoundary.LAST
                : NavigationController.ArticleBoundary.FIRST
        );
    }
    
    /**
     * With an existing controller this only refreshes its content; without one it builds the
     * controller, swapping out the placeholder, as soon as tiles are available.
     */
    void displayArticleContent() {
        if (_contentController != null) {
            _contentController.updateContent();
            if (_article.isArticleManifestLoaded()) {
                _cachedArticle = null;
            }
        }
        else {
            // Null tiles mean no content can be built yet, so the placeholder stays until a later
            // call.
            if (_folioViewUtils.getCurrentArticleTiles(_article, null) != null) {
                synchronized (this) {
                    if (_articleInfoView != null) {
                        // Removing the placeholder and nulling it makes
                        // setDistanceFromFocusArticle route to the content controller from now on.
                        _articleView.removeAllViews();
                        _articleInfoView.removeContent();
                        _articleInfoView = null;
                    }
                    _contentController = _controllerFactory.createArticleContentController(
                            _article, _cachedArticle, _context, _distanceFromFocusArticle, _visibleToUser, _scale);
                    View contentView = _contentController.getView();
                    _articleView.addView(contentView);
                }
            }
        }
    }
    
    public Article getArticle() {
        return _article;
    }
    
    /**
     * The handler is detached first so no refresh is posted while disabled; the content controller
     * object is kept for enableController.
     */
    public void removeContentAndDisableController() {
        removeSignalHandlers();
        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }
    
    public void enableController() {
        addSignalHandlers();
        // May build the content controller now if the manifest loaded while the handler was
        // detached.
        displayArticleContent();
        if (_contentController != null) {
            _contentController.enableController();
        }
    }
    
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        // Stored so a content controller created later receives the current values through the
        // factory.
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
        }
        else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        // Forwards only on a real change; repeated calls with the same value do nothing.
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(_visibleToUser);
            }
        }
    }
    
    /**
     * Only stored for a content controller created later; an existing one is not updated.
     */
    void setScale(float scale) {
        _scale = scale;
    }
    
    int getIndex() {
        return _index;
    }

    // Lifecycle
    
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }
    
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            // The placeholder still consumes one vertical slice of the window.
            windowSize.consumeVerticalSlice();
        }
        else {
            _contentController.updateWindowSize(windowSize);
        }
    }
    
    WindowSize getWindowSize() {
        return _windowSize;
    }
    
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // Returns true without adding any estimate when no content controller exists.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }
    
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycle) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, lifecycle);
        }
    }
    
    /**
     * Sets the zoom level of the article content back to the default scale.
     */
    public void setArticleScaleToDefault() {
        // Does nothing while only the placeholder is shown.
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    public View getView() {
        return _articleView;
    }
}
