/*
 * Supplies Article objects to the Dagger 1 object graph and fills their injected fields. attach
 * must run first, because it resolves the FolioFactory, LibraryOperationFactory and FolioPart
 * member bindings that get and injectMembers read. get builds an Article with its no-argument
 * constructor and passes it to injectMembers, which sets the two Article fields and then lets the
 * FolioPart binding fill the inherited ones.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements Provider<Article>, MembersInjector<Article> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<LibraryOperationFactory> _operationWorkerFactory;
  private Binding<FolioPart> supertype;

  public Article$$InjectAdapter() {
    // Keys for providing an Article and for injecting its members; false marks the binding as not
    // a singleton, so each get call builds a new Article.
    super("com.calviza.filliboyakatalog.model.Article", "members/com.calviza.filliboyakatalog.model.Article", false, Article.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.calviza.filliboyakatalog.model.FolioFactory", Article.class);
    _operationWorkerFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", Article.class);
    // The supertype binding is keyed by FolioPart's members, not by a provider, because it only
    // fills inherited fields on an object built here.
    supertype = (Binding<FolioPart>) linker.requestBinding("members/com.calviza.filliboyakatalog.model.FolioPart", Article.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_operationWorkerFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Article object) {
    object._folioFactory = _folioFactory.get();
    object._operationWorkerFactory = _operationWorkerFactory.get();
    supertype.injectMembers(object);
  }
}
