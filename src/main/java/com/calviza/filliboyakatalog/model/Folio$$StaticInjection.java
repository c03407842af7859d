/*
 * Performs Dagger static injection for Folio: attach requests the PersistenceManager binding, and
 * inject writes its instance into the static Folio._persistenceManager field. Folio.getDao reads
 * that field, so inject must run before any Folio DAO is requested.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Folio$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", Folio.class);
  }

  @Override
  public void inject() {
    Folio._persistenceManager = _persistenceManager.get();
  }
}
