package com.calviza.filliboyakatalog.model.operation;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.PartDownload;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.collection.SignalingList;
import com.calviza.filliboyakatalog.utils.factories.OperationFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * LazyFolios:
 *
 * Parses the articles of a folio, ordered around the current article. Articles that are not installed yet are
 * parsed once their install finishes.
 *
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
    @Inject
    OperationFactory _operationFactory;

    /**
     * Not pausable, but cancelable and determinate. One Progress message is sent per parsed
     * article. An out-of-range index falls back to 0 when the queue is built.
     */
    public FolioParse(Folio folio, int indexOfCurrentArticle)
    {
        super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;

        _folio = folio;
        _currentArticleIndex = indexOfCurrentArticle;

        setOwner(_folio);
    }

    /**
     * Gets the folio id this Folio Parse operation is operating on.
     *
     * @return the folio id
     */
    public String getFolioId()
    {
        return _folio.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        // Read once and used for every ordering decision in this run.
        boolean isRightBinding = _folio.isRightBinding();

        synchronized (_lock)
        {
            // Built under _lock because the install handlers add to _articleQueue while holding
            // the same lock.
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBinding);
        }

        // The queue is null only when the folio has no articles. Returning here happens before any
        // handler is registered, so nothing needs cleanup.
        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try
        {
            // The finally block below removes this handler on every exit: normal, canceled,
            // suspended or failed.
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(),
                    _currentArticleIndex);

            boolean emptyQueue = false;
            // The loop keeps running while any article is still waiting for its install, even if
            // the queue is empty. In that case it blocks below until a handler adds the article.
            while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
            {
                checkForInterruption(true);
                synchronized (_lock)
                {
                    if (_needToReprioritize)
                    {
                        /**
                         * Scrolling reorders the remaining articles only until the queue has run empty for the first time.
                         */
                        _needToReprioritize = false;

                        // Reordering is skipped once the loop has waited on an empty queue, and
                        // when one article or none is left.
                        if (!emptyQueue && _articleQueue.size() > 1)
                        {
                            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                                    "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                    _articleQueue.size(),
                                    _currentArticleIndex);
                            // The field is replaced while _lock is held, so a handler never adds
                            // to the old queue after it has been drained.
                            _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBinding);
                        }
                    }
                }


                // Poll is called outside the lock. It returns null on an empty queue instead of
                // blocking.
                Article article = _articleQueue.poll();

                if (article == null)
                {
                    synchronized (_lock)
                    {
                        /**
                         * We need to ensure that the queue remains empty (or has something added) before we block,
                         * otherwise there could be a race condition between the empty check above and here, which would
                         * cause the queue to block forever if the only active article was installed quickly and added
                         * during this small period of time.
                         */
                        emptyQueue = false;
                        // Both conditions are rechecked after each wake-up. The waiters are
                        // install handlers adding an article, and cancel or suspend changing the
                        // state.
                        while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE))
                        {

                            _lock.wait();
                        }
                        emptyQueue = true;
                    }
                }
                else
                {
                    // Articles whose manifest is already loaded are skipped without a parse and
                    // without a Progress message.
                    if (!article.isArticleManifestLoaded())
                    {
                        // Parsing happens only when the article is installed and no state-changing
                        // operation is running. Otherwise the article waits for a signal.
                        if (article.isInstalled() && article.getCurrentStateChangingOperation() == null)
                        {
                            parseArticle(article);
                        }
                        else
                        {
                            addSignalHandler(article);
                            /**
                             * Between adding the signal handler and the above installed check, install completing would have fired and the
                             * queue would be waiting on the lock. We need to do another check here itself. Doing this within a synchronized block
                             * would be ideal, but because parse processing could take a while, we want to avoid locking the entire secion. The
                             * signal handler ensures final removal of the handler happens within a synchronized block, so there should be no race
                             * condition there.
                             */
                            if (article.isInstalled() && article.getCurrentStateChangingOperation() == null)
                            {
                                removeSignalHandler(article);
                                parseArticle(article);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Both types are only logged here. Every throwable is rethrown so the operation ends
            // with it.
            if (t instanceof CancellationException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
            }
            else if (t instanceof SuspensionException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            }
            throw t;
        }
        finally
        {
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
            synchronized (_lock)
            {
                // Handlers left on articles that never finished installing are removed here. The
                // signal chosen follows the same rule as addSignalHandler.
                for (Article a : _needToBeInstalled)
                {
                    Operation currentOp = a.getCurrentStateChangingOperation();

                    if (currentOp instanceof PartDownload)
                    {
                        ((PartDownload) currentOp).getRemovedSignal().remove(_partDownloadDoneHandler);
                    }
                    else
                    {
                        a.getChangedSignal().remove(_changeHandler);
                    }
                }
                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

    @Override
    public boolean cancel()
    {
        boolean wasCanceled = super.cancel();
        if (wasCanceled)
        {
            synchronized (_lock)
            {
                // Wakes doWork if it is waiting for an install, so it sees the non-ACTIVE state
                // and leaves the wait.
                _lock.notify();
            }
        }

        return wasCanceled;
    }

    @Override
    public boolean suspend()
    {
        boolean wasSuspended = super.suspend();
        if (wasSuspended)
        {
            synchronized (_lock)
            {
                // Wakes the waiting loop, just as cancel does.
                _lock.notify();
            }
        }

        return wasSuspended;
    }

    /**
     * Runs the ArticleParse synchronously on this thread. Any failure it recorded is rethrown and
     * ends the whole folio parse.
     */
    private void parseArticle(Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());
        ArticleParse f = _operationFactory.createArticleParseOperation(article, _folio.isRightBinding());
        f.run();

        Throwable throwable = f.getThrowable();
        if (throwable != null)
        {
            throw throwable;
        }

        /*
         * An article whose orientations differ from the folio's
         * supported orientations is rejected.
         */
        if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }

        Progress parseProgress = new Progress(article);
        updateProgress(parseProgress);
    }

    /**
     * When a PartDownload is running, the handler is added once to its removed signal. Otherwise
     * it goes on the article's changed signal. The article is tracked in _needToBeInstalled in
     * both cases.
     */
    private void addSignalHandler(Article article)
    {
        _needToBeInstalled.add(article);

        Operation currentOp = article.getCurrentStateChangingOperation();

        if (currentOp instanceof PartDownload)
        {
            ((PartDownload) currentOp).getRemovedSignal().addOnce(_partDownloadDoneHandler);
        }
        else
        {
            article.getChangedSignal().add(_changeHandler);
        }
    }

    /**
     * Removes only the changed-signal handler; the part-download handler was added with addOnce.
     * This is called from doWork without _lock and from the handlers with it, and
     * _needToBeInstalled is a synchronized set.
     */
    private void removeSignalHandler(Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Returns null for an empty list. An out-of-range index falls back to 0. Initial capacity
     * equals the article count.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int initialArticleIndex, boolean rightBinding)
    {
        PriorityBlockingQueue<Article> q = null;
        int size = articles.size();

        if (size < 1)
        {
            return null;
        }

        if (initialArticleIndex < 0 || initialArticleIndex >= size)
        {
            initialArticleIndex = 0;
        }

        Comparator<Article> c = new WindowThenRemainderOrder(initialArticleIndex, rightBinding);
        q = new PriorityBlockingQueue<Article>(size, c);
        for (int i = 0; i < size; ++i)
        {
            q.add(articles.get(i));
        }

        return q;
    }

    /**
     * drainTo moves every remaining article into a new queue ordered around articleIndex_ and
     * leaves the input empty. Callers hold _lock while doing this.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> articleQueue_, int articleIndex_, boolean isRightBinding_)
    {
        int size = articleQueue_.size();

        Comparator<Article> c = new WindowThenRemainderOrder(articleIndex_, isRightBinding_);

        PriorityBlockingQueue<Article> articleQueue = new PriorityBlockingQueue<Article>(size, c);
        articleQueue_.drainTo(articleQueue);
        return articleQueue;
    }

    /**
     * Articles at most 3 positions from the current one count as inside the window.
     */
    private static final int ARTICLE_PRIORITY_WINDOW_SIZE = 3;

    /**
     * Comparison criteria: the current page's article comes first. Then come the articles close to the current page,
     * ordered by binding direction, and finally the remaining articles.
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightBinding)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightBinding;
        }

        /**
         * Example with 12 articles and the current one at 5. Left binding gives
         * 5,6,7,8,4,3,2,9,10,11,1,0. Right binding gives 5,4,3,2,6,7,8,11,10,9,0,1. With the
         * current one at 0 there is no window: left binding gives 0,1,2,... and right binding
         * gives 0,11,10,...,1. This never returns 0, so the order is only consistent when article
         * indices are distinct.
         */
        @Override
        public int compare(Article lhs, Article rhs)
        {
            int lIndex = lhs.getIndex();
            if (lIndex == _initialArticleIndex)
            {
                return -1;
            }
            int rIndex = rhs.getIndex();
            if (rIndex == _initialArticleIndex)
            {
                return 1;
            }

            int lDistance = Math.abs(lIndex - _initialArticleIndex);
            int rDistance = Math.abs(rIndex - _initialArticleIndex);

            boolean lAfter = (lIndex > _initialArticleIndex);
            boolean rAfter = (rIndex > _initialArticleIndex);

            /**
             * The window of ARTICLE_PRIORITY_WINDOW_SIZE articles only applies when the initial article isn't the first one.
             */
            if (_initialArticleIndex > 0)
            {
                boolean lInWindow = (lDistance <= ARTICLE_PRIORITY_WINDOW_SIZE);
                boolean rInWindow = (rDistance <= ARTICLE_PRIORITY_WINDOW_SIZE);

                if (lInWindow)
                {
                    if (rInWindow)
                    {
                        if (lAfter == rAfter)
                        {
                            // On the same side of the current article, the closer one comes first.
                            return (lDistance >= rDistance) ? 1 : -1;
                        }

                        if (_isRightToLeft)
                        {
                            /**
                             * If right binding, keep removing before articles until they are all removed, then start removing the after articles.
                             */
                            if (lAfter == false)
                                return -1;
                            else
                                return 1;
                        }

                        /**
                         * If left binding, keep removing after articles until they are all removed, then start removing the before articles.
                         */
                        if (lAfter == false)
                            return 1;
                        else
                            return -1;
                    }
                    /**
                     * Articles inside the window come before articles outside it.
                     */
                    return -1;
                }
                else
                {
                    if (rInWindow)
                    {
                        return 1;
                    }
                }
            }


            /**
             * From here to end, it's all about the articles outside the window: after articles first
             */
            if (lAfter == false && rAfter == true)
                return 1;
            else if (lAfter == true && rAfter == false)
                return -1;
            else
            {
                if (_isRightToLeft)
                {
                    /**
                     * If right binding, farther articles come first.
                     */
                    return (lDistance >= rDistance) ? -1 : 1;
                }
                else
                {
                    /**
                     * If left binding, closer articles come first.
                     */
                    return (lDistance >= rDistance) ? 1 : -1;
                }
            }
        }
    }

    /**
     * Operation Progress messages.
     * article: The article that has just been parsed.
     */
    public static final class Progress
    {
        Progress(Article article)
        {
            _article = article;
        }

        private Article _article;

        public Article getArticle()
        {
            return _article;
        }
    }

    /**
     * Guards replacement of _articleQueue, _needToReprioritize and _currentArticleIndex, and is
     * the monitor used for wait and notify between doWork and the handlers.
     */
    private final Object _lock = new Object();
    /**
     * Articles we've added signal handlers to while waiting for their install to finish. doWork() keeps running
     * until these have been handled as well.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
    @GuardedBy("_lock")
    private boolean _needToReprioritize = false;
    @GuardedBy("_lock")
    private volatile int _currentArticleIndex;
    private final Folio _folio;
    /**
     * Null until doWork builds it. Once built, it is replaced only under _lock.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> params_)
        {
            // Only records the new index and raises the flag. The queue is reordered by the worker
            // loop on its next pass. The same index changes nothing.
            int index = params_.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                if (_currentArticleIndex != index)
                {
                    _currentArticleIndex = index;
                    _needToReprioritize = true;
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> params_)
        {
            for (PropertyChange<Article> pc : params_)
            {
                // Reacts only to changes of currentStateChangingOperation. If the article is still
                // not installed, the handler stays registered.
                if (pc.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Article a = pc.getChangedObject();
                    if (a.isInstalled())
                    {
                        synchronized (_lock)
                        {
                            _articleQueue.add(a);
                            removeSignalHandler(a);
                            // Wakes doWork if it is waiting on an empty queue.
                            _lock.notify();
                        }
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> params_)
        {
            // The cast relies on the download's owner being the Article.
            Article a = (Article)params_.getOwner();
            if (a.isInstalled())
            {
                synchronized (_lock)
                {
                    _articleQueue.add(a);
                    removeSignalHandler(a);
                    _lock.notify();
                }
            }
            else
            {
                // The download ended without an install; hand the article back so doWork checks it again.
                synchronized (_lock)
                {
                    removeSignalHandler(a);
                    _articleQueue.add(a);
                    _lock.notify();
                }
            }
        }
    };
}
