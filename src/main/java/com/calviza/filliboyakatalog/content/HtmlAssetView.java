package com.calviza.filliboyakatalog.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Suppresses the Android lint warning about enabling JavaScript in a WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
    /**
     * The id of this view when its content is HTML
     */
    private static final String HTMLARTICLE_ID = "HTMLArticle";

    /**
     * Never null; the constructor rejects a null asset or one without a size.
     */
    private final Asset _asset;

    /**
     * The type of the content being added to this view.
     * Helps us prioritize loading views.
     */
    private final LoadPriority.ContentType _contentType;

    /**
     * Injected dependencies
     */
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Constructor
     * @param context The application context
     * @param asset The asset containing the uri and size used by this view
     * @param contentType The type of the content being added to this view.
     */
    public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType)
    {
        super(context, HTMLARTICLE_ID);

        // Checked after the super call because Java requires super() to come first; a failure here
        // still leaves no half-built HtmlAssetView in use.
        if (asset == null){
            throw new IllegalArgumentException("Asset is null");
        }

        // A size is required up front, so an asset with only a uri is rejected.
        if (asset.size == null){
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;
        // The view loads whatever uri the asset carries; it is not copied or checked here.
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType);

    }

    @Override
    public void setScalingFactor(float newScale, float oldScale, Rect newViewportPx, boolean scroll) {

    }

    @Override
    public void setViewportWhenScaled(Rect viewportPx, boolean scroll) {

    }
}
