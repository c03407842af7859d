/*
 * Moves the reader to a folio position or to a page within an article, and routes navto and goto
 * URIs to those moves or to the library. setCurrentFolio must come first: it stores the folio and
 * builds the back stack manager, and each method that calls verifyInitialized throws
 * IllegalStateException until then. Tiles, layout policy and folio size come from FolioViewUtils
 * for the current orientation. Each move ends in a ScrollPosition passed to the article or folio
 * with this controller as the source, and saved-position queries go to the back stack manager.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.collection.SignalingList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The navigation controller manages low level view navigation functions.
 */
@Singleton
public class NavigationController
{
	/**
	 * Names the first or last tile of an article; parseBoundary maps the fragments "first" and
	 * "last" onto it, ignoring case.
	 */
	public static enum ArticleBoundary
	{
		FIRST,
		LAST
	}
	
	public static enum SetFolioPositionOptions
	{
		/** Performs no further
		 * navigation besides moving the folio to the requested article's position. */
		NONE,
		
		/** After moving the folio to the requested article's position, 
		 * will also move a horizontal article to one of its two boundaries. */
		RESET_ARTICLE_POSITION_IF_FLATTENED
	}
	
	@Inject
	public NavigationController() {}
	
	/**
	 * Replaces any earlier back stack manager, so saved positions belong to the folio passed last;
	 * _controllerFactory must already be injected, or this throws NullPointerException.
	 */
	public void setCurrentFolio(Folio folio)
	{
		_folio = folio;
		_backStackManager = _controllerFactory.createBackStackManager(_folio);
	}
	
	public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions options)
	{
		verifyInitialized();
		
		if(boundary == null)
		{
			throw new IllegalArgumentException("boundary argument should not be null.");
		}
		
		if(article == null)
		{
			throw new IllegalArgumentException("article argument should not be null.");
		}

		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
		if(tiles == null)
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
			return;
		}
		
		// With an empty tile list LAST gives index -1, which getOffsetForTileIndex answers with
		// -1, so no position is set.
		int pageIndex = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;
		int offset = getOffsetForTileIndex(article, pageIndex);
		if(offset >= 0)
		{
			ScrollPosition position = new ScrollPosition(offset, pageIndex, pageIndex, pageIndex);
			position.setOptions(options);

			article.setScrollPosition(position, this, true);
		}
	}
	
	public void setArticlePosition(String articleId, ArticleBoundary boundary)
	{
		verifyInitialized();
		
		Article article = getArticleById(_folio, articleId);
		if(article == null)
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to %s page of unknown article %s.", boundary.toString(), articleId);
			return;
		}
		
		setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
	}
	
	public void setArticlePosition(String articleId, double pageNumber, boolean rightBinding)
	{
		verifyInitialized();
		
		// Negative pages are dropped before any lookup; pageNumber may be fractional, the fraction
		// giving a position inside the tile.
		if(pageNumber < 0)
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", pageNumber, articleId);
			return;
		}
		
		Article article = getArticleById(_folio, articleId);
		if(article == null)
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to unknown article %s.", articleId);
			return;
		}

		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
		if(tiles == null)
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", articleId);
			return;
		}
		
		// Pages from tiles.size() upward are out of range: with three tiles, 2.9 passes and lands
		// 90 percent into the last tile, while 3.0 is dropped.
		if(pageNumber >= tiles.size())
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", pageNumber, articleId);
			return;
		}
		
		if(rightBinding && (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL))
		{
			// Right-bound horizontal articles are mirrored: with 5 tiles, page 0 becomes 4 and
			// page 1.5 becomes 2.5. Math.max clamps 4.5, which would give 5 - 4.5 - 1 = -0.5, to
			// 0.
			pageNumber = Math.max(0.0, tiles.size() - pageNumber - 1);
		}
		
		// Splits the page into tile index and fraction: 2.25 gives tile 2 and 0.25, so the offset
		// lands a quarter of that tile's width or height past its left or top edge.
		double whole         = Math.floor(pageNumber);
		double tileFraction  = pageNumber - whole;
		int pageIndex        = (int) whole;
		Rect boundsForPage   = tiles.get(pageIndex).bounds;
		
		int offsetWithinPage;
		if(_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL )
		{
				offsetWithinPage = boundsForPage.left + (int) Math.round(tileFraction * boundsForPage.width());
		}
		else // VERTICAL
		{
				offsetWithinPage = boundsForPage.top + (int) Math.round(tileFraction * boundsForPage.height());
		}
		
		article.setScrollPosition(
				new ScrollPosition(offsetWithinPage, (int) pageNumber, (int) pageNumber, (int) pageNumber), this, true);
	}
	
	public void setFolioPosition(Article article)
	{
		setFolioPosition(article.getId(), SetFolioPositionOptions.NONE);
	}
	
	public void setFolioPosition(String articleId, SetFolioPositionOptions options)
	{
		verifyInitialized();
		
		int index = getArticleIndexById(_folio, articleId);
		
		if(index >= 0)
		{
			Article article = _folio.getArticles().get(index);
			boolean flattened = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;

			if((options == SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED) && flattened)
			{
				// Right-bound folios start at the last tile, so a horizontal article is reset to
				// LAST there and to FIRST otherwise, passing PROHIBIT_LIFECYCLE_UPDATE instead of
				// NONE.
				ArticleBoundary boundary = _folio.isRightBinding() ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
				setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.PROHIBIT_LIFECYCLE_UPDATE				);
			}
			
			// Move folio view to the article's position:
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
			// Folio pages sit side by side at the folio's current width: with width 768, the
			// article at index 3 scrolls to offset 2304.
			_folio.setScrollPosition(
				new ScrollPosition(folioDimensions.width * index, index, index, index), this, true);
		}
	}
	
	public void handleNavToUri(Uri uri)
	{
		verifyInitialized();
		
		// The scheme must be navto in any case; the authority is read as the article id and the
		// fragment as first, last or a page number.
		if(!"navto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
			return;
		}
		
		String articleId = uri.getAuthority();
		String path = uri.getFragment();

		if(path != null)
		{
			ArticleBoundary boundary = parseBoundary(path);
			if(boundary != null)
			{
				setArticlePosition(articleId, boundary);
			}
			else
			{
				try
				{
					// Fragments that are neither first nor last must parse as a double, such as
					// 2.5; others are only logged, and the folio move below still runs.
					Double pageNumber = Double.parseDouble(path);
					setArticlePosition(articleId, pageNumber, _folio.isRightBinding());
				}
				catch (NumberFormatException e)
				{
					DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
				}
			}
		}
		
		// Without a fragment, a horizontal article is also
		// reset to its boundary.
		SetFolioPositionOptions option = SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED;
		// With a fragment the article position was already set above, so the folio move must not
		// reset it; the folio move comes after the article move either way.
		if(path != null) option = SetFolioPositionOptions.NONE;
		setFolioPosition(articleId, option);
	}
	
	public void handleGoToUri(Uri uri)
	{
		verifyInitialized();
		
		if(!"goto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
			return;
		}

		String authorityText = uri.getAuthority();
		String pathText = uri.getPath();
		
		// Only authority ApplicationViewState with path /library and authority FolioNavigation
		// with path /lastview act; matching is case-sensitive and other URIs are ignored without
		// logging.
		if((authorityText.compareTo(AUTHORITY_APPLICATION_VIEW_STATE) == 0) && (pathText.compareTo(PATH_TO_LIBRARY) == 0))
		{
			gotoLibrary();
		}
		else if((authorityText.compareTo(AUTHORITY_FOLIO_NAVIGATION) == 0) && (pathText.compareTo(PATH_TO_LASTVIEW) == 0))
		{
			goToLastSavedPosition();
		}
	}
	
	public void gotoLibrary()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		
		if(currentActivity != null)
		{
			Intent libraryIntent = new Intent(currentActivity, LibraryActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a library activity already in the task and finishes
			// the activities above it; this method needs no folio.
			libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.startActivity(libraryIntent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
		}
	}
	
	public void goToLastSavedPosition()
	{
		verifyInitialized();
		_backStackManager.goBackToLastSavedLocation();
	}
	
	public boolean canGoToPreviousReadingPosition()
	{
		verifyInitialized();
		return _backStackManager.canGoToPreviousReadingPosition();
	}
	
	public Signal<Void> getNewPositionSavedSignal()
	{
		verifyInitialized();
		return _backStackManager.getNewPositionSavedSignal();
	}
	
	public Signal<Void> getNavigatedBackSignal()
	{
		verifyInitialized();
		return _backStackManager.getNavigatedBackSignal();
	}
	
	/**
	 * Returns the tile's left edge for horizontal layouts and its top edge otherwise, or -1 when
	 * tiles are missing or the index is out of range; callers treat negative as no move.
	 */
	private int getOffsetForTileIndex(Article article, int tileIndex)
	{
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
		
		int result = -1;
		if(tiles != null && tileIndex >= 0 && tileIndex < tiles.size())
		{
			if(_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL)
			{
				result = tiles.get(tileIndex).bounds.left;
			}
			else
			{
				result = tiles.get(tileIndex).bounds.top;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the specified article.
	 * @return The index of the specified article, or -1 if no such article exists
	 */
	private int getArticleIndexById(Folio folio, String articleId)
	{
		// Ids match ignoring case, the first match wins when ids repeat, and a null id matches
		// nothing.
		SignalingList<Article> articles = folio.getArticles(); 
		for(int i = 0; i < articles.size(); ++i)
		{
			if(articles.get(i).getId().equalsIgnoreCase(articleId))
			{
				return i;
			}
		}
		
		// Unable to find an article with the given id
		return -1;
	}

	private Article getArticleById(Folio folio, String articleId)
	{
		int index = getArticleIndexById(folio, articleId);
		return (index >= 0) ? folio.getArticles().get(index) : null;
	}
	
	private void verifyInitialized()
	{
		if(_folio == null)
		{
			throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
		}
	}
	
	private static ArticleBoundary parseBoundary(String boundaryString)
	{
		ArticleBoundary boundary = null;
		
		if(boundaryString.equalsIgnoreCase("first"))
		{
			boundary = ArticleBoundary.FIRST;
		}
		else if(boundaryString.equalsIgnoreCase("last"))
		{
			boundary = ArticleBoundary.LAST;
		}
		
		return boundary;
	}
	
	private volatile Folio _folio = null;
	
	private volatile FolioBackStackManager _backStackManager = null;
	
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	
	private static final String AUTHORITY_APPLICATION_VIEW_STATE = "ApplicationViewState";
	private static final String AUTHORITY_FOLIO_NAVIGATION = "FolioNavigation";
	
	        // Path to go to lastview
	private static final String PATH_TO_LASTVIEW = "/lastview";
	        // Path to navigate to library
	private static final String PATH_TO_LIBRARY = "/library";
	
	/**
	 * Replaces the back stack manager used for saved reading positions.
	 */
	void setBackStackManager(final FolioBackStackManager backStackManager)
	{
		// Overrides the manager built by setCurrentFolio until the next setCurrentFolio call
		// replaces it.
		_backStackManager = backStackManager;
	}
	
}
