/*
 * Supplies DistributionService instances to a Dagger object graph and fills their injected fields.
 * attach resolves one Binding per dependency by its fully qualified class-name key.
 * getDependencies then reports which of those bindings are needed to construct the object and
 * which are needed only for field injection. get builds the service with the SignalFactory and
 * then calls injectMembers to set the seven remaining fields. The binding fields stay null until
 * attach has run, so get and injectMembers depend on the linker calling attach first.
 */
package com.calviza.filliboyakatalog.distribution;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;
import com.calviza.filliboyakatalog.utils.TimeUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DistributionService$$InjectAdapter
        extends Binding<DistributionService>
        implements Provider<DistributionService>, MembersInjector<DistributionService> {

    /**
     * Each field holds the linker's binding for one dependency; each is assigned once in attach
     * and read in get or injectMembers.
     */
    private Binding<SignalFactory> mSignalFactory;
    private Binding<SettingsService> mSettingsService;
    private Binding<BitmapFactory> mBitmapFactory;
    private Binding<DeviceUtils> mDeviceUtils;
    private Binding<HttpUtils> mHttpUtils;
    private Binding<EntitlementService> mEntitlementService;
    private Binding<SharedPreferencesFactory> mSharedPreferencesFactory;
    private Binding<TimeUtils> mTimeUtils;

    public DistributionService$$InjectAdapter() {
        // Dagger's Binding constructor takes the key this binding provides, the key for members
        // injection, a singleton flag and the requester. Passing true makes the graph keep a
        // single DistributionService.
        super(
                "com.calviza.filliboyakatalog.distribution.DistributionService",
                "members/com.calviza.filliboyakatalog.distribution.DistributionService",
                true,
                DistributionService.class
        );
    }

    @Override
    public void attach(Linker linker) {

        // The key is the dependency's fully qualified class name, and DistributionService.class is
        // recorded as the requester. The cast is unchecked because requestBinding returns a
        // wildcard binding.
        mSignalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.calviza.filliboyakatalog.signal.SignalFactory",
                DistributionService.class
        );

        mSettingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.calviza.filliboyakatalog.configuration.SettingsService",
                DistributionService.class
        );

        mBitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
                "com.calviza.filliboyakatalog.image.BitmapFactory",
                DistributionService.class
        );

        mDeviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.calviza.filliboyakatalog.utils.DeviceUtils",
                DistributionService.class
        );

        mHttpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.calviza.filliboyakatalog.utils.HttpUtils",
                DistributionService.class
        );

        mEntitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.calviza.filliboyakatalog.entitlement.EntitlementService",
                DistributionService.class
        );

        mSharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "com.calviza.filliboyakatalog.utils.SharedPreferencesFactory",
                DistributionService.class
        );

        mTimeUtils = (Binding<TimeUtils>) linker.requestBinding(
                "com.calviza.filliboyakatalog.utils.TimeUtils",
                DistributionService.class
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only SignalFactory goes into the get set, because only the constructor needs it. The
        // other seven are used solely by injectMembers.
        getBindings.add(mSignalFactory);
        injectMembersBindings.add(mSettingsService);
        injectMembersBindings.add(mBitmapFactory);
        injectMembersBindings.add(mDeviceUtils);
        injectMembersBindings.add(mHttpUtils);
        injectMembersBindings.add(mEntitlementService);
        injectMembersBindings.add(mSharedPreferencesFactory);
        injectMembersBindings.add(mTimeUtils);
    }

    @Override
    public DistributionService get() {

        // The constructor runs before any field is set, so none of the @Inject fields can be used
        // inside it.
        DistributionService distributionService = new DistributionService(
                mSignalFactory.get()
        );

        injectMembers(distributionService);

        return distributionService;
    }

    @Override
    public void injectMembers(DistributionService distributionService) {
        // Every call reads each binding again; whether that yields a shared or a fresh object
        // depends on how each dependency is bound.
        distributionService._settingsService = mSettingsService.get();
        distributionService._bitmapFactory = mBitmapFactory.get();
        distributionService._deviceUtils = mDeviceUtils.get();
        distributionService._httpUtils = mHttpUtils.get();
        distributionService._entitlementService = mEntitlementService.get();
        distributionService._sharedPreferencesFactory = mSharedPreferencesFactory.get();
        distributionService._timeUtils = mTimeUtils.get();
    }
}
