/*
 * Holds state shared across the folio view: the current folio, its anchor scale, the view models
 * cached per overlay, and the video overlay shown fullscreen. setCurrentFolio passes the folio to
 * the binding service. When the folio actually changes, it also drops the scroll-signal listeners
 * of the old folio and its articles and empties the overlay cache. getOverlay creates view models
 * lazily and caches them, and getOrientationToRequest maps the folio's supported orientations to
 * the orientation to request.
 */
package com.calviza.filliboyakatalog.folioview.model;

import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@Singleton
@ThreadSafe
public class FolioViewModel {
	private static final boolean ENABLE_ROTATION = false;
	
	private OverlayBindingActionService _bindingService;
	
	@GuardedBy("this") private volatile Folio _currentFolio = null;
	@GuardedBy("this") private volatile float _currentFolioAnchorScale = 1.0f;
	/**
	 * Guarded by its own monitor, so getOverlay and removeOverlay never need the object lock.
	 */
	@GuardedBy("_currentOverlays") private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
	@GuardedBy("this") private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	
	@Inject
	public FolioViewModel(OverlayBindingActionService bindingService) {
		_bindingService = bindingService;
	}
	
	public synchronized void setCurrentFolio(final Folio folio) {
		_bindingService.setCurrentFolio(folio);
		
		// The lock order here is this, then _currentOverlays. No method in this class takes the
		// two locks in the opposite order.
		synchronized (_currentOverlays) {
			// Passing the same folio again keeps its listeners and cached view models; only a
			// different folio clears them. The anchor scale is reset to 1 either way.
			if (_currentFolio != null && _currentFolio != folio) {
				_currentFolio.getScrollPositionChangedSignal().removeAll();
				
				for (final Article article : _currentFolio.getArticles()) {
					article.getScrollPositionChangedSignal().removeAll();
				}
				
				_currentOverlays.clear();
			}
		}
		
		_currentFolio = folio;
		_currentFolioAnchorScale = 1.0f;
	}
	public synchronized Folio getCurrentFolio() {
		return _currentFolio;
	}
	
	public synchronized void setCurrentFolioAnchorScale(final float anchorScale) {
		_currentFolioAnchorScale = anchorScale;
	}
	public synchronized float getCurrentFolioAnchorScale() {
		return _currentFolioAnchorScale;
	}
	
	public ContentViewModel<?> getOverlay(final Overlay overlay, final Article article) {
		ContentViewModel<?> mvc = null;
		
		synchronized (_currentOverlays) {
			mvc = _currentOverlays.get(overlay);
			// Only a VideoOverlay gets a view model. Any other overlay type returns null and
			// nothing is cached, so the next call checks again.
			if (mvc == null) {
				if (overlay instanceof VideoOverlay) {
					final VideoOverlayViewModel m = new VideoOverlayViewModel((VideoOverlay)overlay, article);
					_currentOverlays.put(overlay, m);
					mvc = m;
				}
			}
		}
		
		return mvc;
	}
	public void removeOverlay(final Overlay overlay) {
		synchronized (_currentOverlays) {
			_currentOverlays.remove(overlay);
		}
	}
	
	public synchronized void setFullscreenVideoOverlay(final VideoOverlayViewModel vm) {
		_fullscreenVideoOverlay = vm;
	}
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}
	
	/**
	 * Determines the orientation to request based on the orientations
	 * supported by the current folio.
	 * 
	 * @return Orientation to use
	 */
	public SupportedOrientations getOrientationToRequest() {
		// setCurrentFolio must first have been given a non-null folio, or this dereference throws
		// a NullPointerException.
		final SupportedOrientations orientation = _currentFolio.getSupportedOrientations();
		
		if (orientation == SupportedOrientations.BOTH) {
			// ENABLE_ROTATION is false, so a folio that supports BOTH is requested as
			// PORTRAIT_ONLY.
			if (ENABLE_ROTATION) {
				return SupportedOrientations.BOTH;
			} else {
				return SupportedOrientations.PORTRAIT_ONLY;
			}
		} else if (orientation == SupportedOrientations.PORTRAIT_ONLY) {
			return SupportedOrientations.PORTRAIT_ONLY;
		} else if (orientation == SupportedOrientations.LANDSCAPE_ONLY) {
			return SupportedOrientations.LANDSCAPE_ONLY;
		} else {
			// Any other value, including null, yields NONE.
			return SupportedOrientations.NONE;
		}
	}
}
