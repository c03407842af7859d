/*
 * Lets the Dagger object graph create and fill ContentFactory instances. attach looks up a binding
 * for each of the five collaborators by its fully qualified class name, getDependencies reports
 * those bindings to the graph, and get builds an instance and fills its fields through
 * injectMembers. attach must run first, because every binding field stays null until then.
 */
package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.pdf.PdfManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Implements both Provider and MembersInjector, so the graph can build a new ContentFactory or
 * fill the fields of one that already exists.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;

  public ContentFactory$$InjectAdapter() {
    // The first key lets the graph provide instances, and the second key lets it inject members
    // only. The true flag marks the binding as a singleton, which matches the @Singleton
    // annotation on ContentFactory.
    super("com.calviza.filliboyakatalog.content.ContentFactory", "members/com.calviza.filliboyakatalog.content.ContentFactory", true, ContentFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // ContentFactory is recorded as the class that requires each requested binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.calviza.filliboyakatalog.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.calviza.filliboyakatalog.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.calviza.filliboyakatalog.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.model.FolioViewModel", ContentFactory.class);
  }

  /**
   * Only the five field bindings are added to dependencies; injectableBindings is left as it was
   * passed in.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_rendererFactory);
    dependencies.add(_folioViewUtils);
    dependencies.add(_bitmapFactory);
    dependencies.add(_pdfManager);
    dependencies.add(_folioViewModel);
  }

  @Override public ContentFactory get() {
    // Uses the empty constructor and then assigns all five fields, so the returned object never
    // has unset collaborators.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
