/*
 * Creates library operations and wires them into the application's object graph. Each create
 * method keeps one order: construct, inject members through the graph, call postConstruct, and,
 * for operations whose constructors take no model, set the folio or section last. Callers receive
 * an operation ready to start; building these classes with new skips both injection and
 * postConstruct.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.purchasing.PurchasingService;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The graph hands out a single factory, so every caller shares the same application graph.
 */
@Singleton
public class LibraryOperationFactory {
    /**
     * Used only to inject members into each new operation.
     */
    ObjectGraph _applicationGraph;

    @Inject
    public LibraryOperationFactory(ObjectGraph applicationGraph) {
        _applicationGraph = applicationGraph;
    }

    public LibraryUpdate createUpdate(LibraryModel libModel) {
        LibraryUpdate libraryUpdate = new LibraryUpdate(libModel);
        // Injection comes before postConstruct, so set-up work in postConstruct runs with its
        // dependencies in place.
        _applicationGraph.inject(libraryUpdate);
        libraryUpdate.postConstruct();
        return libraryUpdate;
    }

    public com.calviza.filliboyakatalog.library.operation.SignIn createSignIn(String username, String password) {
        com.calviza.filliboyakatalog.library.operation.SignIn signIn = new SignIn(username, password);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();
        return signIn;
    }

    public SignOut createSignOut() {
        com.calviza.filliboyakatalog.library.operation.SignOut signOut = new SignOut();
        _applicationGraph.inject(signOut);
        signOut.postConstruct();
        return signOut;
    }

    public Subscribe createSubscribe(LibraryModel model, String userId, PurchasingService.PurchaseResponse purchaseResponse) {
        Subscribe subscribe = new Subscribe(model, userId, purchaseResponse);
        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();
        return subscribe;
    }
    
    public PartDownload createPartDownload(FolioPart<?> folioPart) {
        PartDownload partDownload = new PartDownload(folioPart);
        _applicationGraph.inject(partDownload);
        partDownload.postConstruct();
        return partDownload;
    }

    public SectionDownload createSectionDownload(Section sec) {
        SectionDownload sectionDownload = new SectionDownload();
        _applicationGraph.inject(sectionDownload);
        sectionDownload.postConstruct();
        // The section is set only after postConstruct, because SectionDownload takes nothing in
        // its constructor.
        sectionDownload.setSection(sec);
        return sectionDownload;
    }

    public SectionUpdate createSectionUpdate(Section sec) {
        SectionUpdate sectionUpdate = new SectionUpdate();
        _applicationGraph.inject(sectionUpdate);
        sectionUpdate.postConstruct();
        sectionUpdate.setSection(sec);
        return sectionUpdate;
    }

	public FolioDownload createFolioDownload(Folio folio) {
        FolioDownload folioDownload = new FolioDownload();
        _applicationGraph.inject(folioDownload);
        folioDownload.postConstruct();
        folioDownload.setFolio(folio);
        return folioDownload;
	}

    public FolioUpdate createFolioUpdate(Folio folio) {
        FolioUpdate folioUpdate = new FolioUpdate();
        _applicationGraph.inject(folioUpdate);
        // postConstruct runs before setFolio and sees no folio. For a new FolioUpdate it finds no
        // id and empty columns, so it neither touches the cache nor decodes a snapshot.
        folioUpdate.postConstruct();
        folioUpdate.setFolio(folio);
        return folioUpdate;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchasingActivity) {
        // The folio and activity go into the constructor, so unlike createFolioDownload there is
        // no setter step after postConstruct.
        FolioPurchase folioPurchase = new FolioPurchase(folio, purchasingActivity);
        _applicationGraph.inject(folioPurchase);
        folioPurchase.postConstruct();
        return folioPurchase;
    }

	public FolioArchive createFolioArchive(Folio folio) {
        FolioArchive folioArchive = new FolioArchive();
        _applicationGraph.inject(folioArchive);
        folioArchive.postConstruct();
        folioArchive.setFolio(folio);
        return folioArchive;
	}
    
}
