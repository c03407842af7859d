package com.calviza.filliboyakatalog.analytics;

import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controller for an active folio's analytics implementation. Handles tracking when the user
 * changes the active folio, stack, or screen.
 *
 */
@Singleton
public class AnalyticsFolioController {

	@Inject
	TrackerService _trackerService;

	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * Set when a folio becomes active and cleared when it is removed; clearPreviousPosition does
	 * not touch it.
	 */
	private String _folioId; // If non-null, indicates tracking for a folio
	private int _previousStackIndex;
	private int _previousScreenIndex;

	@Inject
	public AnalyticsFolioController() {
		clearPreviousPosition();
		_folioId = null;
	}

	private void clearPreviousPosition() {
		// -1 is never a real index, so the first position seen after a reset always counts as a
		// change.
		_previousStackIndex = -1;
		_previousScreenIndex = -1;
	}

	private int getCurrentScreenID(
			final Article currentArticle, final ArticleDescriptor contentArticle, final Folio activeFolio) {

		boolean isCurrentScreenMoving =
				_folioViewUtils.isCurrentArticleSmoothscrolling(currentArticle);

		// While the screen is moving the screen id is 0.
		if (isCurrentScreenMoving) {
			return 0;
		}

		int currentScreenID;
		if (_folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle, contentArticle) == LayoutType.VERTICAL) {
			// Use height (pixels) for vertical articles.
			currentScreenID = (int) Math.round(
					(double) (currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(activeFolio).height));
		} else {
			// Use width (pixels) for horizontal articles.
			currentScreenID = (int) Math.round(
					(double) (currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(activeFolio).width));
		}

		return currentScreenID;
	}

	private void updateFolioInformation(final Folio activeFolio) {

		// Switching to a different folio resets the stored position, so the first view of the new
		// folio is tracked.
		if (_folioId == null || !_folioId.equals(activeFolio.getId())) {
			clearPreviousPosition();
			_folioId = activeFolio.getId();
			_trackerService.setFolio(_folioId, activeFolio.getIssueId(),
					activeFolio.isFree() ? PurchaseType.FREE : PurchaseType.SINGLE,
					activeFolio.getSupportedOrientations());
		}
	}

	/**
	 * @param activeFolio If null, the folio of the article is used
     */
	public void updateAnalyticsArticleInformation(final Article article,
                                                  final ArticleDescriptor contentArticle,
                                                  final Folio activeFolio) {

		final Folio folio = activeFolio != null ? activeFolio : article.getFolio();

		updateFolioInformation(folio);

		final int currentStackIndex = article.getIndex();

		// We should not attribute content views to an article that is not on the reading frame.
		if (currentStackIndex == folio.getScrollPosition().getFocusIndex()) {

			final int currentScreenId = getCurrentScreenID(article, contentArticle, folio);

			// Article information is sent only when the stack changes, before the content view
			// that depends on it.
			if (_previousStackIndex != currentStackIndex) {
				// Set information of current article in tracker service
				_trackerService.setArticleInformation(article.getTitle(),
						article.isAdvertisement(), currentStackIndex,
						_folioViewUtils.getCurrentArticleLayoutPolicy(article, contentArticle));
			}

			// A content view is tracked once per change of stack or screen; repeated calls for the
			// same position send nothing.
			if (_previousStackIndex != currentStackIndex ||
					_previousScreenIndex != currentScreenId) {

				//Track content view in tracker service
				_trackerService.trackFolioContentView(currentScreenId);

				_previousStackIndex = currentStackIndex;
				_previousScreenIndex = currentScreenId;
			}
		}
	}

	/**
	 * De-initializes previous folio analytics, only if the folio has
	 * not just been recreated due to a configuration change.
	 */
	public void notifyOfRemovingFolio() {
		// When the activity is only being recreated, the folio and position are kept, so the same
		// view is not tracked again afterward.
		if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
			clearPreviousPosition();
			_folioId = null;
		}
	}

}
