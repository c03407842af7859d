/*
 * Builds FolioParse and ArticleParse operations ready for use. Each is constructed from its
 * arguments and has its injectable members filled from the application object graph. Only after
 * that does it get postConstruct, so injected fields are set by the time that method runs.
 */
package com.calviza.filliboyakatalog.utils.factories;

import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.operation.ArticleParse;
import com.calviza.filliboyakatalog.model.operation.FolioParse;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {

    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    public OperationFactory() {
    }

    ;

    public FolioParse createFolioParseOperation(Folio folio, int indexOfCurrentArticle) {
        FolioParse operation = new FolioParse(folio, indexOfCurrentArticle);
        // Fills the operation's injected members from the same graph that supplied this factory.
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

    public ArticleParse createArticleParseOperation(Article article, boolean isRightBinding) {
        ArticleParse operation = new ArticleParse(article, isRightBinding);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

}
