/*
 * Turns an overlay model object into a displayable IContent. It dispatches on the overlay's
 * concrete type, picks the asset and bounds for the current orientation, and hands each view class
 * the injected services it needs. Hyperlink overlays are rewritten into an equivalent
 * ButtonOverlay whose click binding opens the link, and then built through the same path as real
 * buttons. Multi-state overlays receive this factory, so views for their states can later be built
 * through createStateView. All dependencies arrive by field injection, so they are null until
 * injection has run.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.AssetView;
import com.calviza.filliboyakatalog.content.CrossfadeView;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.RendererFactory;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.ButtonOverlay;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.HyperlinkOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImageOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImagePanOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImageSequenceOverlay;
import com.calviza.filliboyakatalog.foliomodel.MultiStateOverlay;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.OpenLinkAction;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.PdfAsset;
import com.calviza.filliboyakatalog.foliomodel.RasterAsset;
import com.calviza.filliboyakatalog.foliomodel.ScrollableFrameOverlay;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.foliomodel.WebviewOverlay;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.model.VideoOverlayViewModel;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.pdf.PdfManager;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph. This same instance is handed to every
 * MultiStateOverlayView and StateView it builds.
 */
@Singleton
public class OverlayFactory {
    /**
     * These fields are package-private so the injection adapter in this package can assign them
     * directly.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;

    /**
     * Dispatch uses instanceof checks in a fixed order, and the first matching branch wins. An
     * overlay type not listed here, or a null overlay (every instanceof test is false), makes this
     * return null, so callers must handle a null result.
     */
    public IContent contentForOverlay(Context applicationContext, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        IContent overlayView = null;
        if (overlay instanceof ImageOverlay) {
            overlayView = contentForImageOverlay(applicationContext, article, (ImageOverlay)overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            overlayView = contentForHyperlinkOverlay(applicationContext, article, (HyperlinkOverlay)overlay, dataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            overlayView = contentForContainerOverlay(applicationContext, article, (MultiStateOverlay)overlay, dataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            overlayView = contentForButtonOverlay(applicationContext, article, (ButtonOverlay)overlay, dataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            overlayView = new WebOverlayView(applicationContext, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService);
        } else if (overlay instanceof VideoOverlay) {
            // Video overlays are built from the view model that FolioViewModel keeps for this
            // overlay and article, not from the raw overlay. The cast throws ClassCastException if
            // that model is not a VideoOverlayViewModel.
            overlayView = new VideoOverlayView(applicationContext, article, (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article), orientation, _bindingService, _activityLifecycleService);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            overlayView = new ScrollableFrameOverlayView(applicationContext, article, (ScrollableFrameOverlay) overlay, orientation);
        } else if (overlay instanceof ImageSequenceOverlay) {
            overlayView = new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, applicationContext, orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            overlayView = new ImagePanOverlayView(applicationContext, article, (ImagePanOverlay) overlay, orientation);
        }

        return overlayView;
    }

    /**
     * Portrait assets are chosen only when orientation is PORTRAIT; any other value selects the
     * landscape ones. A RasterAsset yields a single AssetView, and a PdfAsset yields a
     * CrossfadeView over up to three layers. Any other asset type, or a null asset, returns null.
     */
    private IContent contentForImageOverlay(Context applicationContext, Article article, ImageOverlay overlay, Orientation orientation) {
        IContent overlayView = null;
        Asset asset;
        Asset pdfThumbnail;
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            pdfThumbnail = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            pdfThumbnail = overlay.landscapePdfThumbnail;
        }

        if (asset instanceof RasterAsset) {
            // The automation content description is set only when present, so a null description
            // leaves the view's default unchanged.
            AssetView assetView = new AssetView(applicationContext, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.OVERLAY);
            if (overlay.contentDescriptionForAutomation != null) {
                assetView.setContentDescription(overlay.contentDescriptionForAutomation);
            }
            overlayView = assetView;

        } else if (asset instanceof PdfAsset) {
            // The thumbnail layer is optional. When the overlay has no PDF thumbnail for this
            // orientation, null is passed to CrossfadeView in its place.
            ImageOverlayView thumbnailView = null;
            if (pdfThumbnail != null) {
                thumbnailView = new ImageOverlayView(applicationContext, article, overlay, pdfThumbnail, orientation, _rendererFactory.rendererForAsset(article, pdfThumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND);
            }

            // Both views render the same PDF asset. Their renderers differ only in the final
            // boolean passed to rendererForPdfAsset, and their load priorities differ: OVERLAY
            // here, OVERLAY_VIEWPORT for the second view.
            final ImageOverlayView imageView = new ImageOverlayView(applicationContext, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false), LoadPriority.ContentType.OVERLAY);
            final ImageOverlayView viewportView = new ImageOverlayView(applicationContext, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT);

            // Layers are passed in thumbnail, full image, viewport order. The crossfade container,
            // not the individual layers, receives the automation description.
            CrossfadeView cfv = new CrossfadeView(applicationContext, LoadPriority.ContentType.OVERLAY, thumbnailView, imageView, viewportView);
            if (overlay.contentDescriptionForAutomation != null) {
                cfv.setContentDescription(overlay.contentDescriptionForAutomation);
            }
            overlayView = cfv;
        }

        return overlayView;
    }

    /**
     * The synthesized ButtonOverlay keeps the hyperlink's id, both bounds and its automation
     * description. It gets exactly one CLICK binding, whose OpenLinkAction carries the hyperlink's
     * uri and its navigation-confirmation flag.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context applicationContext, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
        buttonOverlay.portraitBounds = overlay.portraitBounds;
        buttonOverlay.landscapeBounds = overlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation);
        buttonOverlay.bindings.add(binding);

        // Only the current orientation's bounds size the state assets, yet each asset is stored
        // for both orientations. Example: landscape bounds 200 wide and 80 high give
        // Dimension(200, 80) to both the portrait and the landscape normal asset. These bounds
        // must be non-null whenever either state URI is set, because width() is called on them.
        Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;

        // A missing up or down URI leaves that state's asset fields unset on the synthesized
        // button.
        if (overlay.upStateAssetUri != null) {
            RasterAsset upStateAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = upStateAsset;
        }
        if (overlay.downStateAssetUri != null) {
            RasterAsset downStateAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = downStateAsset;
        }


        // The button view is built through the same method used for real ButtonOverlay models, so
        // hyperlinks and buttons share rendering and binding handling.
        ButtonOverlayView buttonOverlayView = contentForButtonOverlay(applicationContext, article, buttonOverlay, dataStore, orientation);

        // Disable the button view's own tracking.
        buttonOverlayView.getTracker().setOwnTrackingEnabled(false);

        return buttonOverlayView;
    }

    private ButtonOverlayView contentForButtonOverlay(Context applicationContext, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        // No asset or orientation selection happens here. ButtonOverlayView receives the model
        // plus the services it needs for rendering, binding actions, signals and threading.
        return new ButtonOverlayView(article, overlay, dataStore, applicationContext, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context applicationContext, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        // Passing this factory lets the multi-state view create state views through
        // createStateView. Each call also gets its own new PlaySlideshowTaskFactory.
        return new MultiStateOverlayView(article, overlay, dataStore, applicationContext, orientation, this, _activityLifecycleService,
          new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
    }

    /**
     * Builds the view for a single state of a multi-state overlay. It hands on this factory and
     * the caller's OverlayTracker, so the state view reports through the tracker of the overlay
     * that owns it.
     */
    StateView createStateView(Context applicationContext, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker overlayTracker) {
        return new StateView(applicationContext, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, overlayTracker);
    }
}
