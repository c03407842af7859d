package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link HtmlAssetView} that injects members and provides dependencies.  Bindings for
 * this class are never requested directly.  Rather, this binding supports members
 * injection and inheritance.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements
        MembersInjector<HtmlAssetView> {

    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<DpsAbstractWebView> superTypeBinding;

    /**
     * The null provide key means this binding only injects members. It never constructs an
     * HtmlAssetView, so instances are built elsewhere and passed to injectMembers.
     */
    public HtmlAssetView$$InjectAdapter() {
        super(null, "members/com.calviza.filliboyakatalog.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    /**
     * Links the bindings of dependencies needed by this binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", HtmlAssetView.class);
        // Linking the superclass members binding lets injection also fill DpsAbstractWebView's own
        // @Inject fields.
        superTypeBinding = (Binding<DpsAbstractWebView>)linker.requestBinding("members/com.calviza.filliboyakatalog.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
    }

    /**
     * Adds the dependencies of this binding to the given set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set because HtmlAssetView has no injected constructor.
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(superTypeBinding);
    }

    /**
     * Injects any member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(HtmlAssetView object) {
        // Subclass fields are set first, then the superclass binding fills the inherited fields,
        // so one call covers the whole hierarchy.
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        superTypeBinding.injectMembers(object);
    }

}
