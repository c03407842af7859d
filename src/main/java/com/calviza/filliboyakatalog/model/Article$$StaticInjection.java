/*
 * Fills Article's static PersistenceManager: attach resolves its binding through the linker, and
 * inject then stores the provided instance in Article._persistenceManager, which Article.getDao
 * needs before it can create the DAO.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", Article.class);
  }

  @Override
  public void inject() {
    Article._persistenceManager = _persistenceManager.get();
  }
}
