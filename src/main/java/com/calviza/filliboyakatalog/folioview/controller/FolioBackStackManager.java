/*
 * Keeps a bounded stack of reading positions, each a folio scroll position plus an article
 * position for horizontal articles, so the reader can jump back. It listens to folio scroll
 * changes, to each article's manifest-load change and to horizontal articles' scroll changes; each
 * event runs saveCurrentReadingPosition, which compares the current positions with the top of the
 * stack and pushes a new entry only when they moved. goBackToLastSavedLocation pops the top entry
 * and applies the one below it, passing itself as sender so its own handlers ignore the scroll
 * changes that follow. Two signals report a push that leaves at least two entries and a completed
 * back navigation.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * Dedicated to remembering previous places that the reader has looked at
 * so that they can quickly jump back to them.
 */
public class FolioBackStackManager {
    /**
     * Once a push makes the stack larger than 26 entries, the oldest one is dropped.
     */
    private static final int MAX_ELEMENTS = 26;
    /**
     * Sentinel meaning "no article position"; goBackToLastSavedLocation compares against it by
     * reference, so it must be this exact instance.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    private Folio _folio = null;
    /**
     * The bottom holds the oldest entry and the top holds the last saved position, which stands
     * for where the reader is now.
     */
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

    /**
     * Listens for the folio to scroll to a new page (folio scroll position).
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler 
        = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // Skips changes this manager caused while going back, so restoring an entry does not
            // push it again.
            if (FolioBackStackManager.this != message.getSender()) {
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * Listens for a horizontal article to move (scroll) left or right.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler 
        = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if (FolioBackStackManager.this != message.getSender()) {
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * An internal signal handler to track when an article manifest is loaded.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler
        = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };
    
    FolioViewUtils _folioViewUtils;
    /**
     * Dispatched after a push that leaves at least two entries, meaning going back is possible.
     */
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }
        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        
        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
        // be sure to track horizontal article changes
        List<Article> articles = _folio.getArticles();
        // For articles whose manifest is already loaded, the parsedArticle work is done inline,
        // because _changeHandler only reacts to a later isArticleManifestLoaded change.
        for (Article article : articles) {
            article.getChangedSignal().add(_changeHandler);
            if (article.isArticleManifestLoaded()) {
                // the manifest is already loaded, so handle the article now
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }
                // Only the focused article triggers a save.
                if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
                    saveCurrentReadingPosition();
                }
            }
        }
    }
    
    private void parsedArticle(Article article) {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }
        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
    }
    
    private void saveReadingPosition(ReadingPosition readingPosition) {
        _readingPositions.push(readingPosition);
        // Example: the 27th push makes the size 27, so element 0, the oldest, is removed.
        if (_readingPositions.size() > MAX_ELEMENTS) {
            _readingPositions.remove(0);
        }
        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }
    
    /**
     * Saves the current reading position of the folio to a stack so that
     * it can be looked up later in the {@code goBackToLastSavedLocation()}
     * method.
     * If there is no saved location in the stack, it triggers saving the current
     * location.
     */
    private void saveCurrentReadingPosition() {
        boolean toBeSaved = false;

        ReadingPosition currentReadingPosition;
        // On an empty stack the current folio position seeds the comparison and a save is forced,
        // so the first event records a starting point.
        if (_readingPositions.isEmpty()) {
            currentReadingPosition = new ReadingPosition();
            currentReadingPosition.folioPosition = _folio.getScrollPosition();
            toBeSaved = true;
        } else {
            // only save the folio when the previous is not the same
            currentReadingPosition = _readingPositions.peek();

        }
        ScrollPosition currentFolioScrollPosition = currentReadingPosition.folioPosition;
        int currentFocusIndex = currentFolioScrollPosition.getFocusIndex();

        int futureFocusIndex = _folio.getScrollPosition().getFocusIndex();
        ReadingPosition futureReadingPosition = new ReadingPosition();
        // Starts from the previous folio position and is replaced only if the focus index changed.
        futureReadingPosition.folioPosition = currentFolioScrollPosition;
        
        Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // folio position changed means to record future position
        if( _folio.isRightBinding() && ScrollPosition.BEGINNING.equals( _folio.getScrollPosition())) {
            // a right binding folio at its beginning is not saved
            toBeSaved = false;
        } else if (futureFocusIndex != currentFocusIndex) {
            // Example: width 1024 and future focus index 3 give new ScrollPosition(3072, 3, 3, 3).
            futureReadingPosition.folioPosition = new ScrollPosition(folioDimension.width * futureFocusIndex, 
                    futureFocusIndex, futureFocusIndex, futureFocusIndex);
            toBeSaved = true;
        }

        Article currentArticle = _folio.getArticles().get(futureFocusIndex);

        // The article branch is chosen from the portrait layout policy only.
        if (currentArticle.getPortraitLayoutPolicy() == LayoutType.HORIZONTAL) {
            ScrollPosition currentArticlePosition = currentReadingPosition.articlePosition;
            // When the top entry has no article position this is -1 from the sentinel, so any
            // future indices of 0 or more take the rightmost branch.
            int currentFirstIndex = currentArticlePosition.getFirstIndex();

            // Example: current first index 4 and future indices 1 to 2 fall in the leftmost branch
            // and give ScrollPosition(width*2, 2, 2, 2); future indices 6 to 7 give
            // ScrollPosition(width*6, 6, 6, 6); a range around 4 keeps the position without
            // forcing a save.
            ScrollPosition futureArticlePosition = currentArticle.getScrollPosition(); 
            int futureFirstIndex = futureArticlePosition.getFirstIndex();
            int futureLastIndex = futureArticlePosition.getLastIndex();

            if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(futureArticlePosition)) {
                // a right binding article at its beginning is not saved
                toBeSaved = false;
            } else if (futureFirstIndex < currentFirstIndex && futureLastIndex < currentFirstIndex) {
                // leftmost
                futureReadingPosition.articlePosition = new ScrollPosition(folioDimension.width * futureLastIndex,
                        futureLastIndex, futureLastIndex, futureLastIndex);
                toBeSaved = true;
            } else if (futureFirstIndex > currentFirstIndex && futureLastIndex > currentFirstIndex) {
                // rightmost
                futureReadingPosition.articlePosition = new ScrollPosition(folioDimension.width * futureFirstIndex, 
                        futureFirstIndex, futureFirstIndex, futureFirstIndex);
                toBeSaved = true;
            } else {
                // save the current
                futureReadingPosition.articlePosition = futureArticlePosition;
            }
        }
        // What is pushed is the new entry, never the peeked top, so the stack only grows when a
        // position actually moved or when it was empty.
        if (toBeSaved) {
            saveReadingPosition(futureReadingPosition);
        }
    }
    
    /**
     * Go back to the previously stored reading position.
     */
    public void goBackToLastSavedLocation() {
        // At least two entries are needed so that something is left to peek after the pop.
        if (canGoToPreviousReadingPosition()) {
            _readingPositions.pop();
            ReadingPosition readingPosition = _readingPositions.peek();

            // Entries still holding the sentinel have no article position to restore.
            if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                Article article = _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex());
                // The article is restored before the folio scroll, and with this manager as sender
                // so the article handler ignores the change.
                article.setScrollPosition(readingPosition.articlePosition, this, true);
            }
            _folio.setScrollPosition(readingPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }
    
    public boolean canGoToPreviousReadingPosition() {
        return _readingPositions.size() >= 2;
    }
    
    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    /**
     * Unlike getNewPositionSavedSignal, this returns the SignalImpl type, so callers can also
     * dispatch it.
     */
    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    /**
     * A pair of positions; articlePosition keeps the sentinel unless a horizontal article's
     * position was recorded.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition;
        public ScrollPosition articlePosition;

        public ReadingPosition() {
            folioPosition = ScrollPosition.BEGINNING;
            articlePosition = DEFAULT_ARTICLE_POSITION;
        }
    }
}
