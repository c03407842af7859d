/*
 * Dagger 1 static injection for BaseFolioDownload: attach requests the PersistenceManager binding,
 * and inject, which must follow attach, stores its value in the static field shared by all
 * instances.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection
{

	private Binding<PersistenceManager> _persistenceManager;
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", BaseFolioDownload.class);
	}

	@Override
	public void inject()
	{
		BaseFolioDownload._persistenceManager = _persistenceManager.get();
	}
}
