/*
 * Shows the banner page in a web view and keeps the view's visibility in step with the library's
 * sign-in and subscription state. init injects the dependencies, loads the page only when the
 * assets hold one, and sets the first visibility. While attached, the view listens to the library
 * model's changed signal and recomputes visibility when either of those two properties changes.
 * updateVisibility is the one place that chooses between VISIBLE and GONE.
 */
package com.calviza.filliboyakatalog.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.jsapi.JsApiMediator;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.AssetUtils;
import com.calviza.filliboyakatalog.web.WebViewUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * The entitlement banner of the library screen (R.layout.view_entitlement_banner, id
 * R.id.entitlement_banner): a web view that shows the app's banner page,
 * file:///android_asset/banner/index.html, and offers that page the JavaScript library API
 * through a JsApiMediator (window._adobedps_native_bridge). Without a banner page in the assets
 * the view stays hidden. With the AutoHideEntitlementBanner setting "true" it also hides while the
 * user is signed in or subscribed.
 */
public class EntitlementBannerView extends WebView {

    @Inject
    AssetUtils _assetUtils;
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    LibraryModel _libraryModel;

    /**
     * Set once in init. When false, the page is never loaded and updateVisibility always yields
     * GONE.
     */
    private boolean _isBannerAvailable = false;

    public EntitlementBannerView(Context context) {
        super(context);
        init(context);
    }

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EntitlementBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("AddJavascriptInterface")
    private void init(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        setContentDescription(getResources().getString(R.string.html_banner));

        _isBannerAvailable = _assetUtils.evaluateBannerAvailability();
        if (_isBannerAvailable) {
            // The viewer config and the bridge are set before loadUrl so that the page's scripts
            // find the bridge from the first load.
            _webViewUtils.applyViewerConfig(this);
            addJavascriptInterface(new JsApiMediator(this), JsApiMediator.JS_NAME);
            loadUrl(AssetUtils.BANNER_URL);
        }
        updateVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _libraryModel.getChangedSignal().add(_libraryChangedHandler);
        // Visibility is recomputed on attach because changes made while detached were not heard.
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The handler is removed on detach so that the model's signal does not keep this view
        // reachable or update it while it is off screen.
        _libraryModel.getChangedSignal().remove(_libraryChangedHandler);
        super.onDetachedFromWindow();
    }

    private void updateVisibility() {
        boolean visible = _isBannerAvailable;
        if (visible) {
            // A missing setting comes back as null and counts as false, so the banner then stays
            // up whatever the sign-in state.
            final Boolean autoHide = _settingsService.getBoolean(SettingsService.ENTITLEMENT_BANNER_AUTO_HIDE);
            if (autoHide != null && autoHide && (_libraryModel.isSignedIn() || _libraryModel.isCurrentlySubscribed())) {
                visible = false;
            }
        }
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatched on any thread; the visibility is set on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // The first sign-in or subscription change posts one update and returns, so a batch
            // holding both still refreshes only once. Other property changes are ignored.
            for (PropertyChange<LibraryModel> change : changes) {
                if (LibraryModel.IS_SIGNED_IN.equals(change.getPropertyName())
                        || LibraryModel.IS_CURRENTLY_SUBSCRIBED.equals(change.getPropertyName())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateVisibility();
                        }
                    });
                    return;
                }
            }
        }
    };
}
