/*
 * Wires dependencies into a Subscribe object for the Dagger 1 runtime. attach looks up three
 * bindings by key from the linker, getDependencies reports them, and injectMembers uses them.
 * injectMembers fills the entitlement service and folio factory fields, then hands the same object
 * to the Operation members binding. attach must run before injectMembers, or the binding fields
 * are still null when get() is called.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<Operation> supertype;

    public Subscribe$$InjectAdapter() {
        // A null provide key with only a "members/" key makes this a members-only binding. It
        // injects fields into an existing Subscribe and never builds one.
        super(null, "members/com.calviza.filliboyakatalog.library.operation.Subscribe", false, Subscribe.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.EntitlementService", Subscribe.class);
        this._folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.calviza.filliboyakatalog.model.FolioFactory", Subscribe.class);
        // The supertype is requested by its "members/" key, so it injects Operation's own fields
        // rather than supplying an Operation instance.
        this.supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", Subscribe.class, false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into the first set, because no constructor
        // argument is injected.
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this._folioFactory);
        injectMembersBindings.add(this.supertype);
    }

    @Override // dagger.MembersInjector
    public void injectMembers(Subscribe object) {
        object._entitlementService = this._entitlementService.get();
        object._folioFactory = this._folioFactory.get();
        // Done after the subclass fields so that Operation's injected fields are filled on the
        // same object.
        this.supertype.injectMembers(object);
    }
}
