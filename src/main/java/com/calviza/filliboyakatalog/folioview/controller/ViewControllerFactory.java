/*
 * Creates the view controllers used to show a folio and its articles, as one shared instance. Most
 * methods pass their arguments straight to a constructor. Only the back-stack manager receives the
 * SignalFactory and FolioViewUtils, which field injection sets after construction, so those fields
 * must be filled before createBackStackManager is called.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {
    @Inject public ViewControllerFactory() {}

    @Inject SignalFactory _signalFactory;
    @Inject FolioViewUtils _folioViewUtils;

    public ArticleViewController createArticleController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale) {
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser, scale);
    }

    public ArticleContentViewController createArticleContentController(Article article, ArticleDescriptor descriptor, Context context, int distanceFromFocusArticle, boolean withinVisibleNeighborhood, float contentScale) {
        return new ArticleContentViewController(article, descriptor, context,  distanceFromFocusArticle, withinVisibleNeighborhood, contentScale);
    }

    /**
     * Same as the other overload, but with a null ArticleDescriptor, for callers that have none.
     */
    public ArticleContentViewController createArticleContentController(Article article, Context context, int distanceFromFocusArticle, boolean withinVisibleNeighborhood, float contentScale) {
        return new ArticleContentViewController(article, null, context,  distanceFromFocusArticle, withinVisibleNeighborhood, contentScale);
    }

    public FolioViewController createFolioController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }
    
    public FolioBackStackManager createBackStackManager(Folio folio) {
    	// The injected fields are passed as they stand, so an instance built without injection
    	// would hand null to the manager.
    	return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }
    
    public HudViewController createHudViewController(Activity activity, Folio folio) {
		// The HUD controller is initialised with the folio before it is returned, so callers get
		// it ready to use.
		HudViewController vc = new HudViewController(activity) ;
		vc.initWithFolio(folio);
		return vc ;
	}
}
