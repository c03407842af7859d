/*
 * Shows one article's tiles and overlays inside a ScrollView2D, keeps the article's ScrollPosition
 * in step with the view, and drives each piece of content through its focus, visibility and load
 * lifecycle. User scrolling arrives in onScrollChanged, which writes a new ScrollPosition to the
 * Article. The handler registered on the article's position signal then sends immediate enter/exit
 * calls, refreshes analytics and invalidates the memory manager's windows, and re-scrolls the view
 * when someone else set the position. A memory pass goes through onLifecycleUpdateStarting,
 * updateWindowSize, addMemoryEstimate and setContentLifecycle, and the last two read the window
 * size that updateWindowSize stores. Overlays are reference-counted, so an overlay object listed
 * by several tiles is created once and torn down only when its last tile lets go.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.analytics.AnalyticsFolioController;
import com.calviza.filliboyakatalog.content.ContentFactory;
import com.calviza.filliboyakatalog.content.CrossfadeView;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.IPlayableContent;
import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.content.OnImmediateScreenChangeListener;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.overlays.IOverlayDataStore;
import com.calviza.filliboyakatalog.content.overlays.OverlayFactory;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.folioview.view.ScrollView2D;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.CollectionUtils;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * ViewController meant to load content of an article into a ScrollView2D
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, ViewController, IOverlayDataStore {
	/**
	 * These stay null until the application graph injects them in the constructor, so nothing may
	 * use them before that call.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject SignalFactory _signalFactory;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MemoryManager _memoryManager;

	private Context _context = null;
	private ScrollView2D _scrollView = null;
	/**
	 * Non-null while the controller runs on the cached descriptor instead of the live article
	 * model. It is passed to every FolioViewUtils lookup, and it keeps overlays from loading.
	 * updateContent sets it to null once the manifest has loaded.
	 */
	private ArticleDescriptor _cachedArticle = null;
	/**
	 * Filled lazily by getArticleTiles. Setting it to null makes the next call fetch the tiles
	 * again from whichever model is current.
	 */
	private List<Tile> _articleTiles;
	private final Article _article;

	/**
	 * Tile indexes that were visible at the last change of visibility window.
	 * handleImmediateVisibilityChange compares against it to find which tiles have left the
	 * screen.
	 */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	/**
	 * 0 means this is the focused article. Moving to or away from 0 sends onFocus or onUnfocus to
	 * all loaded content.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private boolean _articleIsSmoothscrolling;
	private boolean _articleIsHorizontal;

	private WindowSize _windowSize = null;
	/**
	 * Inclusive first and last tile index of this article inside the lifecycle window, written by
	 * WindowSize in updateWindowSize. It stays at -1 until the first call.
	 */
	private final int[] _windowTileRange = { -1, -1 };


	private Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

		public void onDispatch(ChangeSignalMessage<ScrollPosition> data) {
			final ScrollPosition oldPosition = data.getOldValue();
			final ScrollPosition newPosition = data.getNewValue();

			// Immediate enter/exit notifications are sent only when the two positions differ in
			// their index window.
			if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
				handleImmediateVisibilityChange(oldPosition, newPosition);
			}

			// FORCE_LIFECYCLE_UPDATE always refreshes analytics and memory windows, and
			// PROHIBIT_LIFECYCLE_UPDATE never does. With NONE, a smooth-scrolling article
			// refreshes whenever the index window moves, and a snapping article refreshes only
			// when the focus index changes: from focus 2 to focus 2 with a different window, a
			// snapping article does nothing.
			jump: switch (newPosition.getOptions()) {
			case FORCE_LIFECYCLE_UPDATE:
				_analyticsFolioController.updateAnalyticsArticleInformation(_article, _cachedArticle, null);
				_memoryManager.onLifecycleWindowsInvalidated();
				break jump;
			case PROHIBIT_LIFECYCLE_UPDATE:
				break jump;
			case NONE:
				boolean fractionalUpdate = _articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition);
				boolean focusUpdate = !_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex();
				if (fractionalUpdate || focusUpdate) {
					_analyticsFolioController.updateAnalyticsArticleInformation(_article, _cachedArticle, null);
					_memoryManager.onLifecycleWindowsInvalidated();
					break jump;
				}
				break jump;
			default:
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s",
						newPosition.getOptions().toString());
			}

			// Positions this controller writes itself, from onScrollChanged or
			// updateArticlePosition, already match the view. Any other sender's position needs the
			// running animation stopped and a jump to the new offset. The nested
			// updateArticlePosition call writes with this controller as sender, so the handler
			// does not loop.
			if (data.getSender() != ArticleContentViewController.this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}
		}
	};

	/**
	 * refCount starts at 1 when an overlay is first placed. createAndPlaceOverlay adds one for
	 * each further tile that places the same overlay, and removeAndUnloadOverlay removes the view
	 * once the count drops below 1.
	 */
	private static final class ContentRef {
		public final IContent content;
		public int refCount;
		ContentRef(IContent content) {
			this.content = content;
			refCount = 1;
		}
	}

	/**
	 * Keyed by tile.index. An entry is present from createAndPlaceTile until setTileExitFar or
	 * unloadAndRemoveAllTiles, and it is what stops a tile from being built twice.
	 */
	private final SparseArray<Tile> _loadedTiles;
	/**
	 * Keyed by Tile object rather than index, so updateContent must move each view to the live
	 * Tile's key when tiles are replaced.
	 */
	private final Map<Tile, CrossfadeView> _assetViews;
	private final Map<Overlay, ContentRef> _overlayViews;
	/**
	 * Backs the IOverlayDataStore methods at the end of the class. It is cleared whenever this
	 * article loses focus.
	 */
	private Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
	/**
	 * Overlays that have already had a lifecycle call in the current pass, so an overlay shared by
	 * several tiles is driven only once per pass.
	 */
	private final Set<Overlay> _previouslyLoadedOverlays;
	/**
	 * Overlays already counted by the memory manager in the current pass, so shared overlays are
	 * estimated once.
	 */
	private final Set<Overlay> _previouslyEstimatedOverlays;

	/**
	 * Specify the article
	 * @param article
	 * @param context
	 */
	public ArticleContentViewController(Article article, ArticleDescriptor cachedArticle, Context context,
										int distanceFromFocusArticle, boolean withinVisibleNeighborhood, float contentScale) {
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		// Injection must come before the _folioViewUtils calls below, which would otherwise
		// dereference null.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_article = article;
		_cachedArticle = cachedArticle;
		// While a cached descriptor is present these flags come from it. updateContent recomputes
		// smooth scrolling once the live model is adopted.
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL;
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = withinVisibleNeighborhood;
		_loadedTiles = new SparseArray<Tile>();
		_assetViews = new HashMap<Tile, CrossfadeView>();
		_overlayViews = new HashMap<Overlay, ContentRef>();
		_previouslyLoadedOverlays = new HashSet<Overlay>();
		_previouslyEstimatedOverlays = new HashSet<Overlay>();

		// Runs before the signal handler is added, so the position written while scrolling to the
		// stored offset does not reach this controller's own handler.
		initContentViews(contentScale);
		addSignalHandlers();
	}

	/**
	 * Once the article manifest is loaded, switches from the cached article model to the live one. Loaded tile
	 * assets are kept if the live tiles are compatible with the cached ones; otherwise everything is unloaded.
	 */
	void updateContent() {
		// Until the manifest loads, the controller stays on the cached model, but the window
		// invalidation at the end still runs.
		if (!_article.isArticleManifestLoaded()) {
			// We need to wait for the article to be loaded
		}
		else if (_cachedArticle != null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());

			// Switch to live article model
			_cachedArticle = null;
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);

			// Validate tiles
			List<Tile> tilesFromLiveModel = _folioViewUtils.getCurrentArticleTiles(_article, null);
			// Reuse requires both tile lists to exist and to have the same length. After that,
			// each loaded tile is checked one by one.
			boolean tilesAreCompatible = tilesFromLiveModel != null && _articleTiles != null
					&& _articleTiles.size() == tilesFromLiveModel.size();

			// Replace each loaded tile with its live counterpart and move its asset over
			if (tilesAreCompatible) {
				// For each loaded tile, its position in the cached list picks the live tile at the
				// same position, and tilesAreCompatible compares the two. The first mismatch
				// breaks out, and everything is then unloaded below. indexOf relies on Tile
				// equality.
				for (int i=0; i < _loadedTiles.size(); i++) {
					Tile tile = _loadedTiles.valueAt(i);
					int tileIndex = _articleTiles.indexOf(tile);
					tilesAreCompatible = (0 <= tileIndex && tileIndex < tilesFromLiveModel.size());
					Tile newTile = null;
					if (tilesAreCompatible) {
						newTile = tilesFromLiveModel.get(tileIndex);
						tilesAreCompatible = tilesAreCompatible(newTile, tile);
						if (tilesAreCompatible) {
							_loadedTiles.setValueAt(i, newTile);
						}
					}
					if(tilesAreCompatible) {
						// The asset view is moved from the cached Tile key to the live Tile key,
						// so later lookups made with live tiles still find it.
						CrossfadeView view = _assetViews.get(tile);
						_assetViews.remove(tile);
						if(view != null) {
							if (newTile == null) {
								view.getLifecycleDelegate().onExitFar();
							}
							else {
								_assetViews.put(newTile, view);
							}
						}
					}
					else {
						break;
					}
				}
			}

			if (tilesAreCompatible) {
				// Adopt the updated article and all is well!
				_articleTiles = tilesFromLiveModel;
			}
			else {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
				// Clearing the list makes getArticleTiles fetch the live tiles, because
				// _cachedArticle is now null.
				_articleTiles = null;
				// Unload all tiles and overlays
				unloadAndRemoveAllTiles();
				_assetViews.clear();
				// Overlay entries still present after the unload are dropped here without further
				// lifecycle calls.
				_overlayViews.clear();
			}
		}
		// The memory manager is asked to recompute only when this controller has a window with an
		// enabled location. A controller that has never had a window, or has been disabled, skips
		// it.
		if ((_windowSize != null) && _windowSize.containsEnabledWindowLocation()) {
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}

	/**
	 * Registers signal handlers on Article signals
	 */
	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}

	/**
	 * Removes signal handlers on Article signals.
	 */
	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
	}

	void setDistanceFromFocusArticle(int newDistance, boolean visibleToUser) {
		// Public entry without forcing: lifecycle calls fire only when the distance or the
		// visibility actually changes.
		setDistanceFromFocusArticle(newDistance, visibleToUser, false);
	}

	/**
	 * Leaving focus (0 to any other value) sends onUnfocus to every loaded tile asset and overlay
	 * and drops stored overlay data. Reaching 0 sends onFocus to each. With forceLifecycle and an
	 * unchanged distance of 0, only onFocus is sent again, because the unfocus branch needs a
	 * nonzero new distance.
	 */
	private void setDistanceFromFocusArticle(int newDistance, boolean visibleToUser, boolean forceLifecycle) {
		if (newDistance != _distanceFromFocusArticle || forceLifecycle) {
			if(_distanceFromFocusArticle == 0 && newDistance != 0) {
				for(Tile tile: getArticleTiles()) {
					IContent asset = _assetViews.get(tile);
					if(asset != null) {
						asset.getLifecycleDelegate().onUnfocus();
					}
					for(Overlay overlay: tile.overlays) {
						ContentRef content = _overlayViews.get(overlay);
						if (content != null && content.content != null) {
							content.content.getLifecycleDelegate().onUnfocus();
						}
					}
				}
				_overlayDataStore.clear();
			}
			_distanceFromFocusArticle = newDistance;
			if(newDistance == 0) {
				for(Tile tile: getArticleTiles()) {
					IContent asset = _assetViews.get(tile);
					if(asset != null) {
						asset.getLifecycleDelegate().onFocus();
					}
					for (Overlay overlay : tile.overlays) {
						ContentRef content = _overlayViews.get(overlay);
						if (content != null && content.content != null) {
							content.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}
		// Visibility is updated even when the distance did not change.
		setImmediateVisibility(visibleToUser, forceLifecycle);
	}

	/**
	 * Must run at the start of each lifecycle pass. Otherwise overlays handled or estimated in an
	 * earlier pass would be skipped by the deduplication sets.
	 */
	void onLifecycleUpdateStarting() {
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}

	void updateWindowSize(WindowSize windowSize) {
		// Determine window tile range
		ScrollPosition pos = _article.getScrollPosition();
		int focus = pos.getFocusIndex();
		int last = getArticleTiles().size()-1;
		if (_articleIsHorizontal) {
			windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focus, 0, last);
		}
		else {
			windowSize.unconsumeAroundVerticalSlice(_windowTileRange, focus, 0, last);
		}

		// Apply and verify the updated window size
		_windowSize = windowSize;
		// The loop walks a copy because setTileExitFar removes entries from _loadedTiles. If the
		// range came back as [2,4], loaded tiles 0 and 6 would be unloaded while 2 to 4 stay.
		for (Tile tile: CollectionUtils.sparseArrayToSet(_loadedTiles)) {
			if (tile.index < _windowTileRange[0] || tile.index > _windowTileRange[1]) {
				setTileExitFar(tile);
			}
		}
	}

	/**
	 * Returns true when the location maps to no tile of this article, since there is nothing to
	 * estimate. Otherwise the tile is built first so its content exists to measure, and then the
	 * tile asset and any overlays not yet estimated this pass are offered to the memory manager.
	 * On the first rejection, everything added for this call is removed again and false is
	 * returned.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
		List<Tile> articleTiles = getArticleTiles();
		int tileIndex = getTileIndex(location);

		if (0 <= tileIndex && tileIndex < articleTiles.size()) {
			Tile tile = articleTiles.get(tileIndex);
			IContentLifecycle.LifecycleState nextState = location.getLifecycleState();
			boolean added = true;

			createAndPlaceTile(tile, true);

			IContent tileContent = _assetViews.get(tile);
			if (tileContent != null) {
				// A rejected tile asset is removed again right away, so no partial estimate is
				// left behind.
				if (!_memoryManager.addContent(tileContent, location, nextState)) {
					_memoryManager.removeContent(tileContent, location, nextState);
					return false;
				}
			}

			List<Overlay> newEstimates = new ArrayList<Overlay>();
			for (Overlay overlay: tile.overlays) {
				if (_previouslyEstimatedOverlays.contains(overlay)) continue;
				newEstimates.add(overlay);
				ContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null && contentRef.content != null) {
					if (!_memoryManager.addContent(contentRef.content, location, nextState)) {
						// Stops at the first rejected overlay. newEstimates then holds only the
						// overlays reached so far, which are the ones rolled back below.
						added = false;
						break;
					}
					added = true;
				}
			}

			if (!added) {
				if (tileContent != null) {
					_memoryManager.removeContent(tileContent, location, nextState);
				}
				for (Overlay overlay: newEstimates) {
					ContentRef contentRef = _overlayViews.get(overlay);
					if (contentRef != null && contentRef.content != null) {
						_memoryManager.removeContent(contentRef.content, location, nextState);
					}
				}
				return false;
			}
			else {
				// Overlays are marked as estimated only after the whole tile fits. A failed
				// attempt can therefore be tried again later in the same pass.
				for (Overlay overlay: newEstimates) {
					_previouslyEstimatedOverlays.add(overlay);
				}
			}
		}

		return true;
	}

	/**
	 * Needs updateWindowSize to have run first, because _windowSize is read here and in
	 * getTileIndex. The requested state is overridden to IN_VIEW for the IN_VIEW location, and for
	 * a focused smooth-scrolling article's tiles that lie between the first and last visible
	 * index.
	 */
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState nextState) {
		List<Tile> tiles = getArticleTiles();
		ScrollPosition scrollPosition = _article.getScrollPosition();
		final int focusIndex = scrollPosition.getFocusIndex();
		int tileIndex = getTileIndex(location);

		WindowLocation centerLocation = _windowSize.getCenterLocation();
		// -1 means the location does not apply to this article's layout direction, so nothing
		// changes.
		if (tileIndex == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), focusIndex, location, nextState, centerLocation);
		}
		else if (0 <= tileIndex && tileIndex < tiles.size()) {
			if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 &&
					tileIndex >= scrollPosition.getFirstIndex() && tileIndex <= scrollPosition.getLastIndex()) {
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE,
						"Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
						_article.getIndex(), tileIndex);
				nextState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			else if (location == WindowLocation.IN_VIEW) {
				nextState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			// The window location's sub-priority goes to the near and far callbacks to order work
			// within the same window.
			setTileLifecycleState(tiles.get(tileIndex), nextState, location.getSubPriorityWithinWindow());
		}
		else {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), tileIndex, focusIndex, location, nextState, centerLocation);
		}
	}

	/**
	 * IN_VIEW maps to the focus tile. A location along the article's layout axis maps to the focus
	 * tile shifted by its distance minus the center location's distance: if NEAR_RIGHT reported 1
	 * and the center 0, focus 4 would give tile 5. A vertical article maps a horizontal location
	 * only when it is the center location. Otherwise the result is -1. The result may lie outside
	 * the tile list, so callers check the range.
	 */
	private int getTileIndex(WindowLocation location) {
		int tileIndex = -1;

		ScrollPosition scrollPosition = _article.getScrollPosition();
		final int focusIndex = scrollPosition.getFocusIndex();
		WindowLocation centerLocation = _windowSize.getCenterLocation();
		switch (location) {
		case IN_VIEW: {
			tileIndex = focusIndex;
		} break;
		case NEAR_RIGHT:
		case NEAR_LEFT:
		case FAR_RIGHT:
		case FAR_LEFT: {
			if (_articleIsHorizontal) {
				tileIndex =  focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
			}
			else if(_windowSize.getCenterLocation() == location) {
				tileIndex = focusIndex;
			}
		} break;
		case NEAR_DOWN:
		case NEAR_UP:
		case FAR_DOWN:
		case FAR_UP: {
			if (!_articleIsHorizontal) {
				tileIndex = focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
			}
		} break;
		default:
			throw new IllegalArgumentException("Unhandled window location " + location);
		}
		return tileIndex;
	}

	/**
	 * IN_VIEW, NEAR and FAR first make sure the tile and its overlays exist, then apply the
	 * matching callback. OUTSIDE and EXIT_FAR unload the tile, and any other state is ignored.
	 */
	private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState nextState, int subPriority) {
		switch (nextState) {
		case IN_VIEW: {
			createAndPlaceTile(tile, true);
			setTileInView(tile);
		} break;
		case NEAR: {
			createAndPlaceTile(tile, true);
			setTileNear(tile, subPriority);
		} break;
		case FAR: {
			createAndPlaceTile(tile, true);
			setTileFar(tile, subPriority);
		} break;
		case OUTSIDE:
		case EXIT_FAR: {
			setTileExitFar(tile);
		} break;
		default:
			break;
		}
	}

	void setImmediateVisibility(boolean newVisibility) {
		setImmediateVisibility(newVisibility, false /* forceLifecycle */);
	}

	/**
	 * Becoming visible builds any unloaded tile between the first and last visible index, then
	 * sends immediate enter. Becoming hidden sends immediate exit to loaded tiles in that range.
	 * The loop stops at the end of the tile list: first 2, last 3 with three tiles touches only
	 * index 2.
	 */
	private void setImmediateVisibility(boolean newVisibility, boolean forceLifecycle) {
		if(_visibleToUser != newVisibility || forceLifecycle) {
			_visibleToUser = newVisibility;
			ScrollPosition scrollPosition = _article.getScrollPosition();
			int firstIndex = scrollPosition.getFirstIndex();
			final int lastIndex = scrollPosition.getLastIndex();
			List<Tile> articleTiles = getArticleTiles();
			if(_visibleToUser) {
				while(firstIndex <= lastIndex && firstIndex < articleTiles.size()) {
					Tile tile = articleTiles.get(firstIndex);
					if(_loadedTiles.get(firstIndex) == null) {
						// Overlays are only loaded once the live article model is in use.
						createAndPlaceTile(tile, _cachedArticle == null);
					}
					tileImmediateScreenEnter(tile);
					++firstIndex;
				}
			}
			else {
				while(firstIndex <= lastIndex && firstIndex < articleTiles.size()) {
					Tile tile = articleTiles.get(firstIndex);
					if(_loadedTiles.get(firstIndex) != null) {
						tileImmediateScreenExit(tile);
					}
					++firstIndex;
				}
			}
		}
	}

	/**
	 * The handler is detached first, so later position signals do not act on a controller whose
	 * content is being removed. enableController adds it back and scrolls to the stored position.
	 */
	void removeContentAndDisableController() {
		removeSignalHandlers();
		if (_windowSize != null) {
			_windowSize.setLocationsToDisabled();
		}
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}

	void enableController() {
		addSignalHandlers();
		scrollToCurrentPosition();
	}

	public void setContentScaleToDefault() {
		if (_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}

	/**
	 * @return the list of Tile instances for the article, if any
	 */
	List<Tile> getArticleTiles() {
		// The tiles come from the cached descriptor while it is present, otherwise from the live
		// model.
		if (_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
		}
		return _articleTiles;
	}


	//region ScrollView handling

	private void initContentViews(float contentScale) {
		// HTML articles have zooming and double-tap turned off. After sizing, the view jumps to
		// the stored offset, and focus and visibility are forced so the first tiles receive their
		// lifecycle calls.
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);
		if (_folioViewUtils.isCurrentArticleHTML(_article)) {
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}
		setScrollDimensionsAndScrollBehavior(contentScale);
		scrollToCurrentPosition();
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}

	/**
	 * The scrollable length along the layout axis is the sum of the tile extents; the other axis
	 * uses the article dimension. The screen count along the axis is the tile count.
	 */
	private void setScrollDimensionsAndScrollBehavior(float contentScale) {
		Dimension dimensions = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
		LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);

		final int scrollableWidth;
		final int scrollableHeight;
		final int widthInScreenSizes;
		final int heightInScreenSizes;

		List<Tile> tiles = getArticleTiles();
		if (layoutPolicy == LayoutType.HORIZONTAL) {
			scrollableHeight = dimensions.height;
			int width = 0;

			for(Tile tile: tiles) {
				width += tile.bounds.width();
			}
			scrollableWidth = width;
			widthInScreenSizes = tiles.size();
			heightInScreenSizes = 1;
		} else {
			scrollableWidth = dimensions.width;
			int height = 0;

			for(Tile tile: tiles) {
				height += tile.bounds.height();
			}
			scrollableHeight = height;
			heightInScreenSizes = tiles.size();
			widthInScreenSizes = 1;
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.DISTANCE_HALF);
		}

		// The extent is expressed in screens and capped at the tile count. Three 1024-wide tiles
		// in a 1024-wide article give 3.0, while tiles that add up to only 2560 give 2.5.
		float xInScreenSizes = Math.min((float)scrollableWidth/dimensions.width, widthInScreenSizes);
		float yInScreenSizes = Math.min((float)scrollableHeight/dimensions.height, heightInScreenSizes);

		ScrollView2D.SnappingType scrollingPolicy = ScrollView2D.SnappingType.NONE;
		// Snapping articles snap along their layout axis only, and smooth-scrolling articles do
		// not snap.
		if (!_articleIsSmoothscrolling) {
			scrollingPolicy = layoutPolicy == LayoutType.HORIZONTAL ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;
		}
		_scrollView.setDimensionsOfScrollableContent(scrollingPolicy, dimensions.width, xInScreenSizes, dimensions.height, yInScreenSizes);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		int contentWidth = Math.round(dimensions.width * contentScale);
		int contentHeight = Math.round(dimensions.height * contentScale);
		// The scaled content rectangle is the article size times contentScale, rounded. For
		// example, 768 by 1024 at 1.5 gives 1152 by 1536.
		_scrollView.setScalingFactor(contentScale, contentScale, new Rect(0, 0, contentWidth, contentHeight), true);
	}

	private void scrollToCurrentPosition() {
		// The focus index is recomputed before scrolling, so the stored position agrees with the
		// offset that is applied.
		updateArticlePosition();

		int offset = _article.getScrollPosition().getPixelOffset();
		int x = _articleIsHorizontal ? offset : 0;
		int y = !_articleIsHorizontal ? offset : 0;

		_scrollView.scrollToScaledPosition(x, y);
	}

	/**
	 * The focus tile is the pixel offset divided by the folio's screen size along the axis. A
	 * smooth-scrolling article moves to the next tile once more than half of a screen has passed,
	 * and the result is capped at the last tile. With a screen of 1024 and an offset of 2600, the
	 * remainder is 552, which is more than 512, so smooth gives 3 and snapping gives 2.
	 */
	private void updateArticlePosition() {
		ScrollPosition scrollPosition = _article.getScrollPosition();
		final int scrollPixelOffset = scrollPosition.getPixelOffset();
		Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		final int screenSize = _articleIsHorizontal ? dimensions.width : dimensions.height;

		// New focus, first, and last
		final int desiredFocusIndex = scrollPixelOffset / screenSize;
		final boolean articleIsJustOffCenter = scrollPixelOffset % screenSize > screenSize / 2;
		int newFocusIndex = Math.min(desiredFocusIndex + (_articleIsSmoothscrolling && articleIsJustOffCenter ? 1 : 0),
				_folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1);

		if (scrollPosition.getFocusIndex() != newFocusIndex) {
			// First and last are only widened to include the new focus, never narrowed. The
			// position is written with this controller as sender, so the handler does not scroll
			// again.
			final int newFirstIndex = Math.min(scrollPosition.getFirstIndex(), newFocusIndex);
			final int newLastIndex = Math.max(scrollPosition.getLastIndex(), newFocusIndex);

			_article.setScrollPosition(new ScrollPosition(scrollPixelOffset, newFirstIndex, newLastIndex, newFocusIndex), this, false);
		}
	}

	@Override
	public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
		ScrollView2D scrollView = (ScrollView2D) v;

		// Only the axis the article scrolls along becomes the stored pixel offset.
		int scrollStart = _articleIsHorizontal ? l : t;

		int firstIndex = _articleIsHorizontal ?
				scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT) : scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
		int lastIndex = _articleIsHorizontal ?
				scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT) : scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

		ScrollPosition oldPosition = _article.getScrollPosition();
		int focusIndex = oldPosition.getFocusIndex();
		// The focus moves only when it leaves the visible range. With focus 2: visible 3..4 gives
		// 3, visible 0..1 gives 1, and visible 2..3 or 1..2 keeps 2.
		if (firstIndex >= focusIndex && lastIndex > focusIndex) {
			// Scrolled forward past the focused tile
			focusIndex = firstIndex;
		}
		else if (firstIndex < focusIndex && lastIndex <= focusIndex) {
			// Scrolled backward past the focused tile
			focusIndex = lastIndex;
		}

		_article.setScrollPosition(new ScrollPosition(scrollStart, firstIndex, lastIndex, focusIndex), this, false);
	}
	//endregion ScrollView handling

	//region Content Management

	private void handleImmediateVisibilityChange(ScrollPosition oldPosition, ScrollPosition newPosition) {
		@SuppressWarnings("unchecked")
		Set<Integer> noVisibleIndexSet = (Set<Integer>)_lastVisibleWindowSet.clone();
		Range<Integer> oldWindowRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());

		_lastVisibleWindowSet.clear();
		List<Tile> tileList = getArticleTiles();
		int firstIndex = newPosition.getFirstIndex();
		while (firstIndex <= newPosition.getLastIndex() && firstIndex < tileList.size()) {
			noVisibleIndexSet.remove(firstIndex);
			// Add everything
			_lastVisibleWindowSet.add(firstIndex);
			if(!oldWindowRange.contains(firstIndex)) {
				Tile tile = tileList.get(firstIndex);
				if(_loadedTiles.get(firstIndex) == null) {
					// Overlays are only loaded once the live article model is in use.
					createAndPlaceTile(tile, _cachedArticle == null);
				}
				tileImmediateScreenEnter(tile);
			}
			++firstIndex;
		}
		for(Integer index: noVisibleIndexSet) {
			Tile tile = tileList.get(index);
			if(_loadedTiles.get(index) != null) {
				tileImmediateScreenExit(tile);
			}
		}
	}

	private void createAndPlaceTileOverlays(Tile tile) {
		int lastOverlayIndex = -1;

		// Overlays are placed from last to first, each one inserted at the position of the previously placed one.
		for (int i = tile.overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = tile.overlays.get(i);
			int index = createAndPlaceOverlay(_article, overlay, lastOverlayIndex);
			lastOverlayIndex = (index != -1) ? index : lastOverlayIndex;
		}
	}

	/**
	 * Creates and places the tile content and its overlays.
	 */
	private void createAndPlaceTile(Tile tile, boolean loadOverlays) {
		// Building is skipped when the index is already loaded, so repeated calls do not place a
		// second view.
		if (_loadedTiles.get(tile.index) == null) {
			createAndPlaceTileAsset(_article, tile);
			if (loadOverlays)
				createAndPlaceTileOverlays(tile);
			_loadedTiles.put(tile.index, tile);
		}
	}

	/**
	 * Sets various assets within the tile to be fully focused / in view.
	 */
	private void setTileInView(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri);

		// Unlike the overlays, the tile asset gets its call every time, even if it already had one
		// this pass.
		IContent tileContent = _assetViews.get(tile);
		if(tileContent != null) {
			tileContent.getLifecycleDelegate().onInView();
		}

		for(Overlay overlay: tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null && contentRef.content != null) {
					contentRef.content.getLifecycleDelegate().onInView();
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}

	/**
	 * Sets various assets within the tile to be focused but not fully in-view.
	 */
	private void setTileNear(Tile tile, int subPriority) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Near: %s (%d)", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri, subPriority);

		IContent tileContent = _assetViews.get(tile);
		if(tileContent != null) {
			tileContent.getLifecycleDelegate().onNear(subPriority);
		}

		// Overlays already driven this pass are skipped, so a shared overlay keeps the first state
		// it received in the pass.
		for(Overlay overlay: tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					contentRef.content.getLifecycleDelegate().onNear(subPriority);
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}

	/**
	 * Sets various assets within the tile to be blurred background (under everything just out of view)
	 */
	private void setTileFar(Tile tile, int subPriority) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Far: %s (%d)", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri, subPriority);

		IContent tileContent = _assetViews.get(tile);
		if(tileContent != null) {
			tileContent.getLifecycleDelegate().onFar(subPriority);
		}

		for(Overlay overlay: tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					contentRef.content.getLifecycleDelegate().onFar(subPriority);
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}

	/**
	 * Sets various assets within the tile to be unloaded
	 */
	private void setTileExitFar(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri);

		// Overlays are first sent onExitFar, unless already driven this pass. Then the asset view
		// is removed, each overlay's reference count is dropped, and the index is forgotten so
		// createAndPlaceTile can rebuild the tile later.
		for(Overlay overlay: tile.overlays) {
			if(!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					contentRef.content.getLifecycleDelegate().onExitFar();
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}

		removeAndUnloadTileAsset(tile);
		for (Overlay overlay : tile.overlays) {
			removeAndUnloadOverlay(overlay);
		}
		_loadedTiles.remove(tile.index);
	}

	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri);

		IContent tileContent = _assetViews.get(tile);
		// Only content implementing OnImmediateScreenChangeListener is notified. Other content
		// ignores immediate visibility.
		if(tileContent != null && tileContent instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)tileContent).onImmediateScreenEnter();
		}

		for(Overlay overlay: tile.overlays) {
			ContentRef contentRef = _overlayViews.get(overlay);
			if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenEnter();
			}
		}
	}

	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s", _article.getId(),
				_article.getIndex(), tile.index, tile.content.uri);

		IContent tileContent = _assetViews.get(tile);
		if(tileContent != null && tileContent instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)tileContent).onImmediateScreenExit();
		}

		for(Overlay overlay: tile.overlays) {
			ContentRef contentRef = _overlayViews.get(overlay);
			if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenExit();
			}
		}
	}

	void unloadAndRemoveAllTiles() {
		// Covers tiles that have an asset view: each asset gets onExitFar and is removed, and the
		// overlays of those tiles lose one reference each.
		for(Tile tile: _assetViews.keySet()) {
			IContent asset = _assetViews.get(tile);
			if(asset != null) {
				asset.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(asset.getView());
			}
			for(Overlay overlay: tile.overlays) {
				removeAndUnloadOverlay(overlay);
			}
		}
		_assetViews.clear();
		_loadedTiles.clear();
	}

	private void createAndPlaceTileAsset(Article article, Tile tile) {
		// A tile with an asset view is not rebuilt, and a null from the content factory leaves the
		// tile without an asset.
		if(!_assetViews.containsKey(tile)) {
			CrossfadeView newAsset = _contentFactory.contentForTile(article, tile, _context);
			if(newAsset != null) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

				View assetView = newAsset.getView();

				// The accessibility label uses a 1-based page number: tile index 2 becomes "title,
				// page label 3", or just "page label 3" when the title is null or empty.
				int pageNumber = tile.index + 1;
				String pageName = _context.getString(R.string.accessibilityPage);
				String articleName = _article.getTitle();
				String pageDescription = (articleName == null || articleName.isEmpty())
						? pageName + " " + pageNumber : articleName + ", " + pageName + " " + pageNumber;
				assetView.setContentDescription(pageDescription);

				RelativeLayout.LayoutParams assetParams = new RelativeLayout.LayoutParams(tile.bounds.width(),
						tile.bounds.height());
				assetParams.leftMargin = tile.bounds.left;
				assetParams.topMargin = tile.bounds.top;
				// Inserted at child index 0, so the tile asset sits beneath every overlay already
				// placed.
				_scrollView.addView(assetView, 0, assetParams);
				// Content created while this article is focused is focused immediately, since the
				// focus pass in setDistanceFromFocusArticle has already run.
				if(_distanceFromFocusArticle == 0 && !newAsset.getLifecycleDelegate().isFocused()) {
					newAsset.getLifecycleDelegate().onFocus();
				}
				_assetViews.put(tile, newAsset);
			}
		}
	}

	private void removeAndUnloadTileAsset(Tile tile) {
		// A tile with no asset view is left alone.
		if(_assetViews.containsKey(tile)) {
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
			IContent view = _assetViews.get(tile);
			if(view != null) {
				view.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(view.getView());
			}
			_assetViews.remove(tile);
		}
	}

	/**
	 * Adds an overlay to the ScrollView2D and returns its insertion point.  If its insertion point is -1, this indicates
	 * a failure to insert the overlay.
	 */
	private int createAndPlaceOverlay(Article article, Overlay overlay, final int previousIndex) {
		if(previousIndex < -1) {
			throw new IllegalArgumentException("Unsupported z level " + previousIndex);
		}

		int insertIndex = previousIndex;
		if(_overlayViews.containsKey(overlay)) {
			ContentRef contentRef = _overlayViews.get(overlay);
			++contentRef.refCount;
			insertIndex = _scrollView.getContentView().indexOfChild(contentRef.content.getView());
		}
		else {
			Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			IContent content = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
			if (content != null) {
				Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
				if (bounds != null) {
					View overlayView = content.getView();
					overlayView.setLayoutParams(new RelativeLayout.LayoutParams(bounds.width(), bounds.height()));
					((RelativeLayout.LayoutParams)overlayView.getLayoutParams()).leftMargin = bounds.left;
					((RelativeLayout.LayoutParams)overlayView.getLayoutParams()).topMargin = bounds.top;
					if(insertIndex == -1) {
						insertIndex = _scrollView.getContentView().getChildCount();
					}
					_scrollView.addView(overlayView, insertIndex);
					if(_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
						content.getLifecycleDelegate().onFocus();
					}
					ContentRef contentRef = new ContentRef(content);
					_overlayViews.put(overlay, contentRef);
				}
				else {
					// Overlays with no bounds for the current orientation are skipped and report
					// -1.
					DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, orientation.toString());
					insertIndex = -1;
				}
			}
			else {
				insertIndex = -1;
			}
		}

		return insertIndex;
	}

	private void removeAndUnloadOverlay(Overlay overlay) {
		if(_overlayViews.containsKey(overlay)) {
			ContentRef contentRef = _overlayViews.get(overlay);
			// The view is removed only when the last tile holding this overlay releases it.
			// Playable content is then reset so playback does not carry over to a later reload.
			--contentRef.refCount;
			if (contentRef.refCount < 1) {
				IContent content = contentRef.content;
				_scrollView.removeView(content.getView());
				_overlayViews.remove(overlay);
				content.getLifecycleDelegate().onExitFar();
				if (content instanceof IPlayableContent) {
					((IPlayableContent) content).getPlayDelegate().reset();
				}
			}
		}
	}

	/**
	 * Determines whether two tiles are "compatible"; in other words, whether we can safely assume they represent different
	 * construction constraints on the same underlying content.
	 */
	static boolean tilesAreCompatible(Tile one, Tile two) {
		boolean result = one.bounds.equals(two.bounds);
		if(result && one.browseThumbnail != null && two.browseThumbnail != null) {
			result = one.browseThumbnail.size.equals(two.browseThumbnail.size) &&
					one.browseThumbnail.getClass().equals(two.browseThumbnail.getClass()) &&
					one.browseThumbnail.uri.equals(two.browseThumbnail.uri);
		}
		return result;
	}
	//endregion Content Management

	@Override
	public View getView() {
		// The scroll view is built in the constructor, so it is present for the controller's whole
		// life.
		return _scrollView;
	}

	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
		// Storing null removes the entry, so retrieveDataForOverlay returns null whether nothing
		// was stored or null was stored.
		if (data != null) {
			_overlayDataStore.put(overlay, data);
		}
		else {
			_overlayDataStore.remove(overlay);
		}
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		// Returns null when nothing is stored, including after the article lost focus and the
		// store was cleared.
		return _overlayDataStore.get(overlay);
	}
}
