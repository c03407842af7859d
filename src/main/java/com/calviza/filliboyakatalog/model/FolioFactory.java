package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.model.vo.SectionDescriptor;
import com.calviza.filliboyakatalog.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * A factory to create Articles and Folios
 */
public class FolioFactory{
    @Inject
    public FolioFactory(){
        
    }
    
    @Inject
    ObjectGraph applicationGraph;
    
    /**
     * Creates a Folio from a foliodescriptor
     */
    public Folio createFolio(FolioDescriptor descriptor){
        // Every factory method follows the same order: construct, inject, then postConstruct.
        // postConstruct needs the injected SignalFactory, so injection must come first.
        Folio result = new Folio(descriptor, this);
        applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    /**
     * Creates an article from an articledescriptor and its parent folio
     */
    public Article createArticle(ArticleDescriptor descriptor, Folio parent){
        Article result = new Article(descriptor, parent);
        applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    /**
     * creates an otherfoliopart from an articledescriptor
     */
    public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folioMetaDataParent){
        OtherFolioPart result = new OtherFolioPart(descriptor, folioMetaDataParent);
        applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    /**
     * Creates a section which requires the descriptor and the parent folio
     */
    public Section createSection(SectionDescriptor descriptor, Folio parent){
        Section result = new Section(descriptor, parent);
        applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    /**
     * Creates a subscription from a receipt
     */
    public Subscription createSubscription(Receipt receipt){
        Subscription result = new Subscription(receipt);
        applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    

}
