/*
 * Fills the static PersistenceManager of FolioArchive: attach looks up its binding and inject
 * stores the value, which FolioArchive.getDao dereferences to create its DAO.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * FolioArchive static injection.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override 
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    // This must run before the first getDao call.
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
