package com.calviza.filliboyakatalog.model.operation;

import com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.factories.StreamFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<ArticleParse>} implementation which satisfies
 * Dagger's infrastructure requirements, including:
 * <ul>
 * <li>Filling the annotated members {@code _folioXmlReader}, {@code _streamFactory}, {@code _fileUtils}, {@code _persistenceManager}.</li>
 * <li>Injecting the {@code com.calviza.filliboyakatalog.utils.operation.Operation} supertype.</li>
 * </ul>
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // Members-only binding: there is no provide key and it is not a singleton. ArticleParse is
    // built with constructor arguments and only has its fields injected afterwards.
    super(null, "members/com.calviza.filliboyakatalog.model.operation.ArticleParse", false, ArticleParse.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type. Renaming or moving one of these
    // classes means updating the matching string here.
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.calviza.filliboyakatalog.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", ArticleParse.class);
    // Requests Operation's members binding, so fields that Operation itself injects are filled as
    // well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", ArticleParse.class, false, true);
  }

  /**
   * Add the types required to perform members injection to {@code
   * injectMembersBindings}. If your members injector inherits other members,
   * make sure that those are included in this set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Every binding used in injectMembers must be listed here, or the linker cannot check the
    // graph for this class.
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Complete injection of the injectable members of {@code instance} and
   * every injectable member inherited from its superclasses.
   */
  @Override public void injectMembers(ArticleParse instance) {
    // Only valid after attach() has linked the bindings. Each field gets whatever its binding's
    // get() returns.
    instance._folioXmlReader = _folioXmlReader.get();
    instance._streamFactory = _streamFactory.get();
    instance._fileUtils = _fileUtils.get();
    instance._persistenceManager = _persistenceManager.get();
    // Fields declared in Operation are injected last, through the supertype binding.
    supertype.injectMembers(instance);
  }
}
