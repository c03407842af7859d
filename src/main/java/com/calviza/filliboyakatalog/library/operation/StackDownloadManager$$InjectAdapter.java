package com.calviza.filliboyakatalog.library.operation;

import android.content.Context;

import com.calviza.filliboyakatalog.library.FolioOpenController;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StackDownloadManager>} that creates instances through the
 * injectable constructor and injects the fields of {@code StackDownloadManager}.
 */
public final class StackDownloadManager$$InjectAdapter
		extends Binding<StackDownloadManager>
		implements Provider<StackDownloadManager>, MembersInjector<StackDownloadManager> {

	private Binding<Context> _context;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FolioOpenController> _folioOpenController;

	/**
	 * Constructor.
	 */
	public StackDownloadManager$$InjectAdapter() {
		// false makes this binding unscoped, so each get() builds a new manager.
		super("com.calviza.filliboyakatalog.library.operation.StackDownloadManager",
			"members/com.calviza.filliboyakatalog.library.operation.StackDownloadManager", false,
			StackDownloadManager.class);
	}

	/**
	 * Initialize bindings used by this Binder.
	 *
	 * @param linker the linker providing bindings to JIT create bindings
	 * for injected fields.
	 */
	@Override
	public void attach(Linker linker) {
		_context = (Binding<Context>) linker.requestBinding("android.content.Context",
			StackDownloadManager.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor",
			StackDownloadManager.class);
		_folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.calviza.filliboyakatalog.library.FolioOpenController",
			StackDownloadManager.class);
	}

	/**
	 * Add the bindings together.
	 */
	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Context goes into getBindings because the constructor takes it. The executor and
		// controller are field dependencies.
		getBindings.add(_context);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_folioOpenController);
	}

	/**
	 * Return the injectable instance.
	 * Members injections are run immediately after instances are created.
	 */
	@Override
	public StackDownloadManager get() {
		// The constructor already injects itself from the application graph and registers
		// lifecycle callbacks. injectMembers then sets the two fields again, and each get() adds
		// another registered callback listener.
		StackDownloadManager result = new StackDownloadManager(_context.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Inject members of {@code StackDownloadManager}.
	 *
	 * @param object of which members need to be injected.
	 */
	@Override
	public void injectMembers(StackDownloadManager object) {
		// There is no supertype binding, because StackDownloadManager extends only Object.
		object._executor = _executor.get();
		object._folioOpenController = _folioOpenController.get();
	}

}
