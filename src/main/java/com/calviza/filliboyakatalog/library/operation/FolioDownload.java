package com.calviza.filliboyakatalog.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.analytics.AnalyticsFolioDownloadErrorType;
import com.calviza.filliboyakatalog.analytics.AnalyticsFolioDownloadPathingState;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.exceptions.FolioDownloadException;
import com.calviza.filliboyakatalog.library.operation.exceptions.ManifestRetrievalFailedException;
import com.calviza.filliboyakatalog.library.operation.exceptions.MetadataRetrievalFailedException;
import com.calviza.filliboyakatalog.library.operation.exceptions.SectionDownloadException;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.persistence.ModelObjectCache;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Represents the overall download of a folio.
 */
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

  //
  // Static members
  //

  private static Dao<FolioDownload, String> _dao = null;

  //
  // Members
  //

  private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();
  /**
   * Runs when a section's priority articles finish; makes the folio viewable early instead of
   * waiting for the full download.
   */
  private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void object) {
      // Only the first signal changes state; later ones find the folio already viewable.
      if ( !_getFolio().isViewable() ) {
        boolean markContentAsViewable = true;
        _getFolio().setViewable(_key, markContentAsViewable);

        // persist the folio as it is now viewable so that we aren't waiting for the entire download
        final Folio folioToPersist = _getFolio();
        // Persistence runs on the executor so the database write is kept off the signalling
        // thread.
        Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        } catch ( SQLException e ) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist );
                        }
                    }
          };

        _executor.execute(task);
      }
    }
  };

  /**
   * @return the dao instance for this class
   */
  public static Dao<FolioDownload, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(FolioDownload.class);
    }
    return _dao;
  }

  /**
   * Post-injection initialization
   */
  @Override
  public void postConstruct() {

    // Register this instance in the DAO object cache under its id without triggering cache callbacks
    if (getId() != null) {
      try {
        ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
        objectCache.silentPut(FolioDownload.class, getId(), this);
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
      }
    }

    super.postConstruct();
  }

  /**
   * Prioritize the downloading of a specific {@link Article}.
   * Since articles are wrapped by sections, which wraps a download operation there are a couple situations to consider:
   * <ol>
   * <li>Folio download has not yet started articles, notes, and styles (preDownloadComplete is false).</li>
   *  <ul>In this case, we need to queue the article to be moved to the front of the queue once the SectionDownload
   *    for that article is actually created and executed.
   *  </ul>
   * <li>Folio download IS past the above download (i.e., articles have been queued).</li>
   *  <ul>In this case the article is reprioritized directly if its section's SectionDownload is still active.
   *  </ul>
   * </ol>
   *
   * @param article
   * @return false if the folio is not viewable, true otherwise
   */
  public boolean prioritizeArticle(Article article) {
    // A non-viewable folio gets no prioritization, and the article is not queued.
    if ( _getFolio().isViewable() ) {
      if ( _preDownloadComplete ) { // situation 2.
        Section section = article.getSection();
        if ( _getActiveSections().contains(section) ) {
          Operation operation = section.getCurrentStateChangingOperation();
          if ( operation instanceof SectionDownload && operation.isActive() ) {
            SectionDownload sectionDownload = (SectionDownload) operation;
            sectionDownload.reprioritizeArticle(article);
            return true;
          }
        }
      }

      // situation 1.
      _pendingPrioritizedArticleQueue.remove(article);
      _pendingPrioritizedArticleQueue.add(article);
      return true;
    }

    return false;
  }

  //
  // BaseFolioDownload Implementation
  //

  @Override
  public Dao<FolioDownload, String> getInternalDao() throws SQLException {
    return FolioDownload.getDao();
  }

  @Override
  protected void preDownloadExtra() {
    updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
    // Set before draining the queue so later prioritizeArticle calls can go straight to an active
    // SectionDownload.
    _preDownloadComplete = true;

    // Prioritize any pending articles that have been set
    if ( _getActiveSections().size() > 0 ) {
      // Only the first active section receives the pending articles; if its operation is null or not a
      // SectionDownload, null is passed and the helper skips it via the null test.
      Section section = (Section) _getActiveSections().toArray()[0];
      Operation operation = section.getCurrentStateChangingOperation();
      SectionDownload sectionDownload = operation instanceof SectionDownload ? (SectionDownload) operation : null;
      prioritizePendingArticles(sectionDownload);
    }
  }

  @Override
  protected boolean shouldDownloadSection(Section section) {
    return !section.isInstalled();
  }

  @Override
  protected void downloadSection(Section section) {
    Operation operation = _operationFactory.createSectionDownload(section);
    // Watching before start registers the priority handler before the section can dispatch its
    // signal.
    watchOperation(section);

    try {
      operation.start(_executor);
    } catch (Operation.DoubleStartException e) {
      DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
    }
  }

  @Override
  protected void watchOperation(Section section) {
    super.watchOperation(section);

    Operation operation = section.getCurrentStateChangingOperation();
    if (operation instanceof SectionDownload) {
      SectionDownload sectionDownload = (SectionDownload) operation;
      // addOnce: the handler runs at most once for each SectionDownload.
      sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
    }
  }

  @Override
  protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
  }

  //
  // Helpers
  //

  private void prioritizePendingArticles(SectionDownload sectionDownload) {
    // Locks on the queue itself; prioritizeArticle adds to it without taking this lock.
    synchronized ( _pendingPrioritizedArticleQueue ) {
      if ( !_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null ) {
        for ( Article article : _pendingPrioritizedArticleQueue ) {
          sectionDownload.reprioritizeArticle(article);
        }
      }
      // Cleared even if no SectionDownload was given, so pending requests are dropped rather than
      // kept.
      _pendingPrioritizedArticleQueue.clear();
    }
  }

  //
  // Metrics
  //

  @Override
  protected void trackStartResume() {

    // Counts as a fresh start only when nothing is active and no bytes have been downloaded;
    // otherwise it is a resume.
    if(_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0l) {
      _trackerService.trackFolioDownloadStarted(_getFolio().getId(),_getFolio().getIssueId());
    }
    else {
      _trackerService.trackFolioDownloadResume(_getFolio().getId());
    }
  }

  @Override
  protected void trackComplete() {
    _trackerService.trackFolioDownloadCompleted(_getFolio().getId(),_getFolio().getIssueId());
  }

  @Override
  protected void trackFailure(Throwable throwable) {

    if ( throwable instanceof MetadataRetrievalFailedException ) {
      int errorCode = ((MetadataRetrievalFailedException)throwable).getErrorCode();
      switch ( errorCode ) {
        case MetadataRetrievalFailedException.NETWORK_ERROR:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
          break;

        case MetadataRetrievalFailedException.INTERNAL_SERVER_ERROR:
        case MetadataRetrievalFailedException.PARSE_ERROR:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
          break;

        default:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
          break;
      }

    } else if ( throwable instanceof ManifestRetrievalFailedException ) {

      int errorCode = ((ManifestRetrievalFailedException)throwable).getErrorCode();
      switch ( errorCode ) {
        case ManifestRetrievalFailedException.NETWORK_ERROR:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
          break;

        case ManifestRetrievalFailedException.INTERNAL_SERVER_ERROR:
        case ManifestRetrievalFailedException.PARSE_ERROR:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
          break;

        default:
          _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
          break;
      }
    } else {
      // Any other throwable type is reported once as VIEWER_ERROR.
      _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
    }
  }

  @Override
  protected void trackCancel() {
    _trackerService.trackFolioDownloadCancelled(_getFolio());
  }

  @Override
  protected void trackRecoverableError(Throwable throwable) {

    AnalyticsFolioDownloadErrorType errorType = null;
    if ( throwable instanceof SectionDownloadException ) {
      int errorCode = ((SectionDownloadException)throwable).getErrorCode();
      switch ( errorCode ) {
        case SectionDownloadException.NETWORK_EXCEPTION:
          errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
          break;

        case SectionDownloadException.STORAGE_ERROR:
        case SectionDownloadException.NO_FREE_DISK_SPACE:
          errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
          break;

        case SectionDownloadException.FULFILLMENT_ERROR:
          errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
          break;

        case SectionDownloadException.UNKNOWN_ERROR:
          errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
          break;

        default:
          errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
          break;
      }
    } else if ( throwable instanceof FolioDownloadException ) {
      int errorCode = ((FolioDownloadException)throwable).getErrorCode();
      switch ( errorCode ) {
        case FolioDownloadException.DOWNLOAD_COMPLETE_NOT_ACCEPTED:
          errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
          break;

        default:
          // Folio errors other than 702 are not reported at all.
          return;
      }
    }

    // firstNonNull makes any other throwable type, left with a null type, report as VIEWER_ERROR.
    _trackerService.trackFolioDownloadRecoverableError(getFolio(), MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR));
  }

  @Override
  protected void trackPaused() {
    _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
  }

  @Override
  protected void trackPausedByAnotherDownload() {
    _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
  }
}
