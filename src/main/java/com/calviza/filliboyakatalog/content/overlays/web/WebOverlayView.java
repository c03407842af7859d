/*
 * A web view that shows one web overlay of an article, configured from a WebviewOverlay model. The
 * constructor copies the overlay's display settings into fields of the DpsAbstractWebView base and
 * creates an OverlayTracker for analytics. It then gets a lifecycle delegate from the injected
 * factory, passing it the overlay's auto-start settings. Unloading content goes through the base
 * class first and then records a stop on the tracker.
 */
package com.calviza.filliboyakatalog.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory;
import com.calviza.filliboyakatalog.content.overlays.IOverlayDataStore;
import com.calviza.filliboyakatalog.foliomodel.WebviewOverlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * This class represents an embedded element that points to an external (web)
 * resource.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay
{
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    
    private WebviewOverlay _overlay = null;
    private OverlayTracker _tracker;

    // =====================================================================================================================
    // CONSTRUCTOR

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore dataStore, ActivityLifecycleService activityLifecycleService)
    {
        // A null overlay throws here, since overlay.id is read before anything else.
        super(context, overlay.id);
        
        // Load info from the Overlay object
        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
        _overlay = overlay;
        
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        
        // The content description is only overwritten when the overlay supplies one.
        if (_overlay.contentDescriptionForAutomation != null)
        {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        //apply the content lifecycle delegate
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService);
    }

    
    public WebviewOverlay getFolioOverlay()
    {
        return _overlay;
    }
    
    @Override public OverlayTracker getTracker()
    {
        return _tracker;
    }
    
    public boolean isAutoStart()
    {
        return _overlay.autoStart;
    }
    
    @Override public void unloadContent()
    {
        super.unloadContent();
        // Each call reports one stop to the tracker, after the base class has unloaded.
        _tracker.trackStop();
    }
}
