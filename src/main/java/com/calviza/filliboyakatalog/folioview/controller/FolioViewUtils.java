package com.calviza.filliboyakatalog.folioview.controller;

import android.graphics.Rect;

import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.HtmlAsset;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton with a stateless instance; device orientation comes from a static field filled by
 * static injection, not by the constructor.
 */
@Singleton
public class FolioViewUtils
{
	@Inject
	public FolioViewUtils() {}
	
	/**
	 * Gets the orientation of the given folio.
	 * 
	 * @param folio The folio to check.
	 * @return If folio supports both orientations, then the current device
	 *         orientation is returned. Otherwise, the orientation that the
	 *         folio is locked too is returned.
	 */
	public Orientation getCurrentFolioOrientation(Folio folio)
	{
		// Default when the folio supports neither both nor landscape only, so any other value of
		// getSupportedOrientations resolves to portrait.
		Orientation orientation = Orientation.PORTRAIT;
		
		if(folio.getSupportedOrientations() == SupportedOrientations.BOTH)
		{
			// Reads the static _deviceUtils, which is null until static injection has run; calling
			// this earlier throws a NullPointerException.
			orientation = _deviceUtils.getCurrentOrientation();
		}
		else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
		{
			orientation = Orientation.LANDSCAPE;
		}
		
		return orientation;
	}
	
	/**
	 * Gets the apropriate overlay bounds for the currently displayed folio
	 * orientation.
	 * 
	 * @param overlay The overlay
	 * @param orientation The folio's orientation
	 * @return The bounds that represent the overlay
	 */
	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
	{
		// Any orientation other than PORTRAIT selects the landscape bounds.
		return orientation == Orientation.PORTRAIT ? overlay.portraitBounds :
				overlay.landscapeBounds;
	}
	
	/**
	 * Gets the apropriate overlay bounds for the currently displayed folio
	 * orientation.
	 * 
	 * @param overlay The overlay
	 * @param article The article that is being displayed
	 * @return The bounds that represent the overlay
	 */
	public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
	{
		return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
	}
	
	/**
	 * Gets the orientation of the article.
	 * 
	 * @param article The article
	 * @return The current orientation of the article's folio.
	 */
	public Orientation getArticleOrientation(Article article)
	{
		return getCurrentFolioOrientation(article.getFolio());
	}
	
	/**
	 * @param article The article to check.
	 * @return true if the article is portrait.
	 */
	public boolean articleIsPortrait(Article article)
	{
		return getArticleOrientation(article) == Orientation.PORTRAIT;
	}
	
	/**
	 * Gets the correct Dimensions for the given folio in the given orientation.
	 * 
	 * @param folio The folio to check
	 * @return Dimensions for the folio in the given orientation
	 */
	public Dimension getCurrentFolioDimensions(Folio folio)
	{
		Dimension result;
		
		// Target dimensions are stored orientation-free as a narrow and a wide side; the
		// orientation decides which is width.
		final TargetDimension target = folio.getTargetDimensions();
		final Orientation orientation = getCurrentFolioOrientation(folio);
		
		if(orientation == Orientation.PORTRAIT)
		{
			// Portrait puts the narrow side first, so a 768 by 1024 target gives width 768 and
			// height 1024; landscape gives 1024 by 768.
			result = new Dimension(target.narrowDimension, target.wideDimension);
		}
		else
		{
			result = new Dimension(target.wideDimension, target.narrowDimension);
		}
		
		return result;
	}
	
	/**
	 * Gets the correct Tiles for the given orientation.
	 * If the article manifest download is still in progress, 
	 * then use the provided pre-load descriptor data.
	 * Otherwise, use the article manifest data itself.
	 * 
	 * @param article The article to get tiles for
	 * @param descriptor The article pre-load descriptor data. Optional. Can be null.
	 * @return The correct Tiles for the given orientation.
	 */
	public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor descriptor)
	{
		List<Tile> result;
		if(articleIsPortrait(article))
		{
			// The loaded manifest wins over the descriptor; a null descriptor also falls back to
			// the article, even if its manifest is not loaded yet, so the result may be null.
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getPortraitTiles();
			}
			else
			{
				// The assumption is always that descriptor will be non-null.
				result = descriptor.portraitTiles;
			}
		}
		else
		{
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getLandscapeTiles();
			}
			else
			{
				// The assumption is always that descriptor will be non-null.
				result = descriptor.landscapeTiles;
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the correct number of pages for the given orientation.
	 * If the article manifest download is still in progress, 
	 * then use the provided pre-load descriptor data.
	 * If the number of pages is absent from the article manifest,
	 * then use the number of tiles for the given orientation.
	 * 
	 * @param article The article to get the number of pages for
	 * @param descriptor The article pre-load descriptor data. Optional. Can be null.
	 * @return The correct number of pages for the given orientation.
	 */
	public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor descriptor)
	{
		// Stays 0 only if a descriptor page count is 0; with the article path it becomes the
		// article's count or tile count.
		int result = 0;
		if(articleIsPortrait(article))
		{
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getPortraitPages();
				// -1 means the manifest has no page count; the tile count is used instead, and -1
				// is returned when there are no tiles either.
				if(result == -1)
				{
					List<Tile> tiles = article.getPortraitTiles();
					if(tiles != null)
					{
						result = tiles.size();
					}
				}
			}
			else
			{
				// The assumption is always that descriptor will be non-null.
				result = descriptor.portraitPages;
			}
		}
		else
		{
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getLandscapePages();
				if(result == -1)
				{
					List<Tile> tiles = article.getLandscapeTiles();
					if(tiles != null)
					{
						result = tiles.size();
					}
				}
			}
			else
			{
				// The assumption is always that descriptor will be non-null.
				result = descriptor.landscapePages;
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the correct layout policy for the given orientation.
	 * If the article manifest download is still in progress, 
	 * then use the provided pre-load descriptor data.
	 * Otherwise, use the article manifest data itself.
	 * 
	 * @param article The article to get the layout policy of.
	 * @param descriptor The article pre-load descriptor data. Optional. Can be null.
	 * @return The correct layout policy for the given orientation.
	 */
	public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor descriptor)
	{
		LayoutType result;
		if(articleIsPortrait(article))
		{
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getPortraitLayoutPolicy();
			}
			else
			{
				result = descriptor.portraitLayoutPolicy;
			}
		}
		else
		{
			if(article.isArticleManifestLoaded() || descriptor == null)
			{
				result = article.getLandscapeLayoutPolicy();
			}
			else
			{
				result = descriptor.landscapeLayoutPolicy;
			}
		}
		
		return result;
	}
	
	/**
	 * Gets whether the article is smoothscrolling for the given orientation.
	 * 
	 * @param article The article to check.
	 * @return true if the article is smoothscrolling for the given orientation.
	 */
	public boolean isCurrentArticleSmoothscrolling(Article article)
	{
		boolean result;
		if(articleIsPortrait(article))
		{
			result = article.isPortraitSmoothscrolling();
		}
		else
		{
			result = article.isLandscapeSmoothscrolling();
		}
		
		return result;
	}

	/**
	 * Gets the correct Dimensions for the given article in the given orientation.
	 * If the article manifest download is still in progress, 
	 * then use the provided pre-load descriptor data.
	 * Otherwise, use the article manifest data itself.
	 * 
	 * @param article The article to check
	 * @param descriptor The article pre-load descriptor data. Optional. Can be null.
	 * @return Dimensions for the article in the given orientation
	 */
	public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor descriptor)
	{
		TargetDimension target;
		// Same source rule as the other getters: manifest data when loaded or when no descriptor
		// is given.
		if(article.isArticleManifestLoaded() || descriptor == null)
		{
			target = article.getTargetDimensions();
		}
		else
		{
			// The assumption is always that descriptor will be non-null.
			target = descriptor.targetDimensions;
		}

		Dimension result;
		if(articleIsPortrait(article))
		{
			result = new Dimension(target.narrowDimension, target.wideDimension);
		}
		else
		{
			result = new Dimension(target.wideDimension, target.narrowDimension);
		}
		
		return result;
	}
	
	/**
	 * Checks if the current orientation's rendition is html,
	 * using the article manifest data.
	 * 
	 * @param article The article to check
	 * @return Whether the orientation-appropriate rendition of this article is html
	 */
	public boolean isCurrentArticleHTML(Article article)
	{
		// Passing null forces manifest data; a null tile list here throws a NullPointerException.
		for(Tile tile : getCurrentArticleTiles(article, null))
		{
			// One HTML tile is enough to treat the whole current rendition as HTML.
			if(tile.content instanceof HtmlAsset)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Static so that both the singleton and any instance share one DeviceUtils, set by
	 * FolioViewUtils$$StaticInjection.
	 */
	@Inject
	static DeviceUtils _deviceUtils;
}
