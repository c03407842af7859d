/*
 * Builds and field-injects FullscreenVideoActivity for a Dagger object graph. attach asks the
 * linker for the bindings of DeviceUtils, FolioViewModel, MediaPlaybackManager and the members
 * injector of DpsActivity, and getDependencies reports those same four. get creates an activity
 * and passes it to injectMembers, which fills the three fields and then lets the DpsActivity
 * binding inject the inherited ones. attach must run before get or injectMembers, because until
 * then every binding field is null.
 */
package com.calviza.filliboyakatalog.content.overlays;

import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members/com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<MediaPlaybackManager> _mediaManager;
    /**
     * Injects the fields declared on DpsActivity, so one injector call covers the whole class
     * chain.
     */
    private Binding<DpsActivity> supertype;

    public FullscreenVideoActivity$$InjectAdapter() {
        // The first key serves get and the "members/" key serves injectMembers; false marks it as
        // not a singleton, so each get call creates a new activity.
        super("com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity", "members/com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the linker couldn't resolve all of the
     *     required bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", FullscreenVideoActivity.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.calviza.filliboyakatalog.content.MediaPlaybackManager", FullscreenVideoActivity.class);
        // The "members/" key requests field injection for the superclass rather than a provider of
        // DpsActivity instances.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
    }

    /**
     * {@inheritDoc}
     *
     * @param injectedBindings any injected bindings in use by the application.
     *      This includes JIT, Just-in-time, bindings.
     * @param dependentBindings an output parameter populated with this bindings's
     *      dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
        // Every binding set in attach is listed here, so the linker can check and link them all.
        dependentBindings.add(_deviceUtils);
        dependentBindings.add(_folioViewModel);
        dependentBindings.add(_mediaManager);
        dependentBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     *
     * @return a new, member-injected activity instance.
     */
    @Override
    public FullscreenVideoActivity get() {
        FullscreenVideoActivity result = new FullscreenVideoActivity();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param object an object possibly requiring field injection.
     */
    @Override
    public void injectMembers(FullscreenVideoActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._mediaManager = _mediaManager.get();
        // Runs after the three own fields are set, so the activity's fields and the superclass's
        // inherited fields are both filled before the object is returned.
        supertype.injectMembers(object);
    }
}
