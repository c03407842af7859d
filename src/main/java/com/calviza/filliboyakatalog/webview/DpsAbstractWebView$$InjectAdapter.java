/*
 * Fills the five @Inject fields of DpsAbstractWebView from the object graph. Dagger first calls
 * attach to look up one binding per dependency key. It then calls getDependencies so those
 * bindings are known to the graph. Only after that does injectMembers copy each binding's value
 * into a given view. The adapter implements MembersInjector but not Provider, because the abstract
 * view is built by its subclasses and requests injection from its own constructor.
 */
package com.calviza.filliboyakatalog.webview;

import com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * An InjectAdapter for DpsAbstractWebView
 * that is responsible for injecting inherited dependencies
 * from base classes.
 */
public final class DpsAbstractWebView$$InjectAdapter
extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {

    /**
     * These binding fields are filled by attach and stay null until then, so injectMembers before
     * attach throws NullPointerException.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;

    /**
     * Default constructor.
     */
    public DpsAbstractWebView$$InjectAdapter() {
        // Not a singleton
        super(null, "members/com.calviza.filliboyakatalog.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        // Keys are plain fully qualified class names with no qualifier; the second argument names
        // DpsAbstractWebView as the requester when a binding is missing.
        _signalFactory = (Binding<SignalFactory>)
                linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", DpsAbstractWebView.class);

        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
                "com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector",
                DpsAbstractWebView.class);

        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor",
                DpsAbstractWebView.class);

        _networkUtils = (Binding<NetworkUtils>)
                linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", DpsAbstractWebView.class);

        _webViewUtils = (Binding<WebViewUtils>)
                linker.requestBinding("com.calviza.filliboyakatalog.web.WebViewUtils", DpsAbstractWebView.class);

    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#getDependencies(Set, Set)
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set rather than the get set, because they are
        // assigned to fields, not passed to a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(final DpsAbstractWebView localImpl) {

        // Inject the dependencies of the parent
        localImpl._signalFactory = _signalFactory.get();
        localImpl._centralGestureDetector = _centralGestureDetector.get();
        localImpl._backgroundExecutor = _backgroundExecutor.get();
        localImpl._networkUtils = _networkUtils.get();
        // WebViewUtils is bound as a singleton, so every view receives the same instance; the
        // field is package-private, which keeps this adapter tied to the webview package.
        localImpl._webViewUtils = _webViewUtils.get();
    }

}
