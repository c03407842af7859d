/*
 * Resets one folio inside a background Operation whose record lives in its own ORMLite table, and
 * postConstruct resumes a record loaded in the PAUSED state. doWork saves the record and resets
 * the folio. When the content-viewer setting is on and no user is signed in, it also drops the
 * folio from the library model. triggerCompletion deletes the record unless the run failed and can
 * still be retried. persist and unpersist share a lock and a one-way flag, so once this instance
 * has deleted the record it never writes it again.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.exceptions.OperationException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.persistence.Persistable;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents manual Folio archive.
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

  public static final String FOLIO = "folioId";

  //
  // Static Injects
  //

  @Inject static PersistenceManager _persistenceManager;

  //
  // Static members
  //

  private static Dao<FolioArchive, String> _dao = null;

  //
  // Injects
  //

  @Inject SettingsService   _settingsService;
  @Inject FileUtils         _fileUtils;
  @Inject AuthenticationProvider _authenticationProvider;
  @Inject LibraryModel      _libraryModel;
  @Inject BackgroundExecutor _executor;

  //
  // DB Fields
  //

  @DatabaseField(columnName = FOLIO, foreign = true)
  private Folio _folio;

  /**
   * This stays false until setFolio runs or _getFolio first tries the lookup; until then the
   * foreign field loaded by ORMLite holds only the folio's id.
   */
  private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
  private final Object _persistenceLock = new Object();
  /**
   * The first unpersist sets this flag and nothing clears it, so a later persist call cannot
   * recreate the deleted row.
   */
  private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

  /**
   * @return the dao instance for this class
   */
  public static Dao<FolioArchive, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(FolioArchive.class);
    }
    return _dao;
  }

  protected FolioArchive() {
    super(true);
  }

  @Override
  public void postConstruct() {
    super.postConstruct();

    // Restart an archive operation that was persisted in the paused state
    if (getState().equals(OperationState.PAUSED)) {
      resume();
    }
  }

  public void setFolio(Folio folio) {
    _folio = folio;
    _haveLoadedFolio.set(true);
    // Marking the folio as loaded stops _getFolio from replacing it with a database copy.
    setOwner(folio);
  }

  //
  // Persistence Implementation
  //

  @Override
  public void persist() throws SQLException {
    if (!_unpersisted.get()) {
      DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());

      synchronized (_persistenceLock) {
        getDao().createOrUpdate(this);
      }
    }
  }

  @Override
  public void unpersist() throws SQLException {
    // getAndSet makes the delete run at most once, even when two threads call unpersist.
    if (!_unpersisted.getAndSet(true)) {
      synchronized (_persistenceLock) {
        getDao().delete(this);
      }
    }
  }

  //
  // Helpers
  //

  protected Folio _getFolio() {
    // Only the first call queries the database. If the query throws, the id-only folio stays in
    // place and later calls return it without retrying.
    if (!_haveLoadedFolio.getAndSet(true)) {
      try {
        setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
      } catch ( SQLException e ) {
        DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
      }
    }

    return _folio;
  }

  //
  // Operation Overrides
  //

  @Override
  protected void doWork() throws Throwable {
    persist();

    _folio.reset(_key);

    if (_settingsService.isAdobeContentViewer()) {
      // With no signed-in user, the folio is removed from the library model, deleted from its
      // table, and the model is saved, in that order.
      if (!_authenticationProvider.isAuthenticated()) {
        List<Folio> toRemove = new ArrayList<Folio>();
        toRemove.add(_folio);
        _libraryModel.removeFolios(_key, toRemove);
        _folio.unpersist();
        _libraryModel.persist();
      }
    }
  }

  @Override
  protected void triggerCompletion(boolean success) throws OperationException {
    super.triggerCompletion(success);

    // Keep the record only while a failed archive can still be retried
    if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
      try {
        unpersist();
      } catch (SQLException e) {
        // The failure is only logged, so triggerCompletion does not throw over a database error.
        DpsLog.e(DpsLogCategory.DATABASE, e,  "Failed to remove [%s] from the Database", this);
      }
    }
  }

  @Override
  protected OperationState setState(OperationState state) {
    return super.setState(state);
  }
}
