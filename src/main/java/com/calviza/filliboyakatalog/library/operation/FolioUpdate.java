/*
 * Runs an in-place update of an already installed folio as a persisted operation, and keeps enough
 * state either to commit the update or to undo it. On its first run, doWork snapshots the folio
 * into an installation descriptor. As each SectionUpdate finishes, its orphaned parts (old content
 * to delete on success) and new parts (content to delete on undo) are gathered per section name.
 * persist stores these three pieces as Base64 strings in table columns, and they are read back
 * after loading, so an update interrupted by a restart can still be finished or rolled back.
 * postDownload commits only while the operation is active, and cleanUp chooses between resetting
 * the folio, resuming, or rolling back.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.exceptions.FolioDownloadException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.OtherFolioPart;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.model.vo.FolioInstallationDescriptor;
import com.calviza.filliboyakatalog.persistence.ModelObjectCache;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only the three serialized string columns hold rollback state in the row; the decoded descriptor
 * and maps are rebuilt from them after loading.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
    /**
     * Created on the first getDao call and then shared by every instance of this class.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    /**
     * Column names for the three Base64 strings; persist writes them, and postConstruct and the
     * lazy map getters decode them.
     */
    public final static String SERIALIZED_PERSISTENCE_FOLIO_DESC = "serializedFolioDesc";
    public final static String SERIALIZED_PERSISTENCE_ORPHANED_PARTS = "serializedOrphanedParts";
    public final static String SERIALIZED_PERSISTENCE_NEW_PARTS = "serializedNewParts";

    /**
     * Snapshot of the folio before the update; a non-null value lets rollbackUpdate restore the
     * folio's values. It is cleared again after a commit or a rollback.
     */
    protected FolioInstallationDescriptor _folioInstallationDescriptor = null;

    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_FOLIO_DESC)
    protected String _serializedFolioDescriptor;

    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_ORPHANED_PARTS)
    protected String _serializedOrphanedParts;

    /**
     * Marks the orphaned-parts column as decoded, so the column is read into the map at most once.
     */
    private AtomicBoolean _haveLoadedOrphanedParts = new AtomicBoolean(false);
    /**
     * Section name to the parts the update replaced; cleanOrigFolio deletes them on success and
     * rollbackUpdate re-attaches them on undo.
     */
    protected final Map<String, ArrayList<FolioPart<?>>> _orphanedPartsMap = new ConcurrentHashMap<String, ArrayList<FolioPart<?>>>();

    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_NEW_PARTS)
    protected String _serializedNewParts;

    private AtomicBoolean _haveLoadedNewParts = new AtomicBoolean(false);
    /**
     * Section name to the parts the update added; rollbackUpdate orphans and deletes them on undo.
     */
    protected final Map<String, ArrayList<FolioPart<?>>> _newPartsMap = new ConcurrentHashMap<String, ArrayList<FolioPart<?>>>();

    /**
     * Cleared when the stored descriptor cannot be deserialized; cleanUp then resets the folio
     * instead of rolling back.
     */
    private boolean _isRollbackSupported = true;

    public FolioUpdate() {
        super();
    }

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        if (operation instanceof SectionUpdate) {
            fetchSectionUpdateBackupInfo((SectionUpdate)operation);
        }
    }

    @Override
    public void postConstruct() {
        // A row loaded from the database is put into the DAO's object cache under its id, so later
        // lookups by that id return this object; a new, unsaved instance has no id and is skipped.
        if (getId() != null) {
            try {
                final ModelObjectCache cache = (ModelObjectCache)getDao().getObjectCache();
                cache.silentPut(FolioUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        super.postConstruct();

        ObjectInputStream objectStream;
        try {
            // A null or empty column means no snapshot was stored, and the descriptor stays null.
            if (_serializedFolioDescriptor != null && _serializedFolioDescriptor.length() > 0) {
                byte[] bytes = Base64.decode(_serializedFolioDescriptor, Base64.DEFAULT);
                objectStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
                try {
                    _folioInstallationDescriptor = (FolioInstallationDescriptor)_persistenceUtils.readPersistedObject(objectStream);
                }
                catch (InvalidClassException ice) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD,"Warning: The persisted Folio/Section/Article descriptors are not deserialized correctly, the previous update can not be roll back!");
                    _isRollbackSupported = false;
                }
                objectStream.close();
            }
        } catch (StreamCorruptedException sce) {
            DpsLog.w(DpsLogCategory.DATABASE, sce, "Unable to read persisted data for FolioUpdate [%s]", this);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
        }
    }

    protected Map<String, ArrayList<FolioPart<?>>> _getOrphanedPartsMap() {
        // getAndSet(true) returns false only to the first caller, so only that call decodes the
        // column. Later calls return the map as it stands, even when decoding failed.
        if (_haveLoadedOrphanedParts.getAndSet(true) == false) {
            ObjectInputStream objectStream = null;
            try {
                if (_serializedOrphanedParts != null && _serializedOrphanedParts.length() > 0) {
                    byte[] bytes = Base64.decode(_serializedOrphanedParts, Base64.DEFAULT);

                    objectStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
                    // readPersistedObjectMap uses this lookup to turn stored part ids back into
                    // FolioPart objects from the database.
                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                        public FolioPart<?> queryForId(String id) throws SQLException {
                            return FolioPart.queryForId(id);
                        };
                    };
                    _persistenceUtils.readPersistedObjectMap(objectStream, _orphanedPartsMap, queryable);
                    objectStream.close();
                }
            } catch (SQLException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
            } catch (StreamCorruptedException sce) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, sce, "Persisted collections appear to be corrupted on FolioUpdate [%s]", this);
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Failure to load serialized data in FolioUpdate [%s]", this);
            }
        }
        return _orphanedPartsMap;
    }

    protected Map<String, ArrayList<FolioPart<?>>> _getNewPartsMap() {
        // Decoded once, in the same way as the orphaned-parts map; a StreamCorruptedException
        // lands in the IOException branch here.
        if (_haveLoadedNewParts.getAndSet(true) == false) {
            ObjectInputStream objectStream = null;
            try {
                if (_serializedNewParts != null && _serializedNewParts.length() > 0) {
                    byte[] bytes = Base64.decode(_serializedNewParts, Base64.DEFAULT);

                    objectStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                        public FolioPart<?> queryForId(String id) throws SQLException {
                            return FolioPart.queryForId(id);
                        };
                    };
                    _persistenceUtils.readPersistedObjectMap(objectStream, _newPartsMap, queryable);
                    objectStream.close();
                }
            } catch (SQLException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "There was a problem reading serailized newParts in FolioUpdate [%s]", this);
            }
        }
        return _newPartsMap;
    }

    @Override
    public void persist() throws SQLException {
        // Each value is serialized before super.persist writes the row. Calling the map getters
        // first decodes maps not yet loaded, so they are not written back empty. After an
        // IOException, columns set before the failure hold new values, the rest keep their old
        // ones, and the row is still saved.
        DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioUpdate w/id: %s and folio: %s", getId(), _getFolio());

        try {
            _serializedFolioDescriptor = _persistenceUtils.writeObjectForPersistence(_folioInstallationDescriptor);
            _serializedOrphanedParts = _persistenceUtils.writeObjectMapForPersistence(_getOrphanedPartsMap());
            _serializedNewParts = _persistenceUtils.writeObjectMapForPersistence(_getNewPartsMap());
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for FolioUpdate [%s]", this);
        }

        super.persist();
    }

    @Override
    public void doWork() throws Throwable {
        // Only a run with no snapshot takes one; after a restart with a restored descriptor, the
        // snapshot of the original folio is kept rather than replaced by a partly updated one.
        if (_folioInstallationDescriptor == null) {
            backupOrigFolio(_getFolio());
            _getFolio().setScrollPosition(ScrollPosition.BEGINNING, this, false);
            // Handle Right-To- Left layout, make the last article as scroll position
            if (_getFolio().isRightBinding()) {
                _getFolio().getArticles().get(_getFolio().getArticles().size() - 1).setScrollPosition(ScrollPosition.BEGINNING, this, false);
            }
        }
        super.doWork();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadExtra() {
    	// Installed sections that will not be updated count as already downloaded. For example,
    	// up-to-date sections of 10 MB and 5 MB plus one updatable section start the progress at
    	// 15 MB.
    	long totalSectionSizes = 0;
    	for (Section section :_getFolio().getSections().values()){
    		if (section.isInstalled() && !section.canUpdate()){
    			totalSectionSizes = totalSectionSizes +section.getDownloadSize();	
    		}
    	}
    	getProgress().setBytesDownloaded(totalSectionSizes);
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    @Override
    protected void postDownload() throws FolioDownloadException {
    	DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.postDownload,before cleanOrigFolio, operationState=%s", getState().toString());
    	// Commits only while ACTIVE, so a paused or cancelled update keeps its old parts for
    	// rollback. If super.postDownload throws, cleanOrigFolio does not run.
    	if (getState().equals(OperationState.ACTIVE)){
    		super.postDownload();
            cleanOrigFolio();
    	}
    }
    
    @Override
    protected void cleanUp() {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.cleanUp, operationState=%s", getState().toString());

		// Without a readable snapshot, the folio's values cannot be restored, so the folio is
		// reset with _key.
		if (!_isRollbackSupported) {
			DpsLog.w(DpsLogCategory.DOWNLOAD,
					"Warning: FoliUpdate.cleanUp, roll back is not supported, archive the folio!");
			_getFolio().reset(_key);
		}
		else if (getProgress().getState() == FolioDownloadProgress.State.COMPLETED) {
			// A completed update is resumed rather than undone.
			resume();
		} else {
			// Section updates still running never reached onSectionDownloadDone, so their backup
			// info is collected now. Rollback happens only when the operation is cancelable.
			fetchUpdatedParts();
			if (_isCancelable) {
				rollbackUpdate();
			}
		}

	}

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Sections that cannot update are skipped here and counted as already downloaded in
        // preDownloadExtra.
        return section.canUpdate();
    }

    @Override
    protected void downloadSection(Section section) {
        // A SectionUpdate is created rather than a SectionDownload, so backup info can later be
        // read from it.
        final Operation sectionOp = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        try {
            sectionOp.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    private void fetchSectionUpdateBackupInfo(SectionUpdate su) {
    	
    	if (su == null) {
    		DpsLog.w(DpsLogCategory.DOWNLOAD, "null input parameter in fetchSectionUpdateBackupInfo");
    		return;
    	}

        final SectionUpdate.SectionBackupInfo sectionBackupInfo = su.getSectionBackupInfo();
        
        // A section update with no backup info adds nothing.
        if (sectionBackupInfo != null) {
            final String sectionKey = su.getSection().getName();

            // save the Orphaned parts(which are to be deleted if continue) and New parts (which are to be deleted if rollback)
            if (!_getOrphanedPartsMap().containsKey(sectionKey) && !sectionBackupInfo.getOrphanedParts().isEmpty()) {
                // The first entry for a section is kept, and empty lists are not stored. So
                // reading the same SectionUpdate twice, once when it finishes and again in
                // cleanUp, leaves both maps unchanged.
                _getOrphanedPartsMap().put(sectionKey, sectionBackupInfo.getOrphanedParts());
            }

            if (!_getNewPartsMap().containsKey(sectionKey) &&!sectionBackupInfo.getNewParts().isEmpty()) {
                _getNewPartsMap().put(sectionKey, sectionBackupInfo.getNewParts());
            }
        }
    	
    }
    
    private void backupOrigFolio(Folio folio) {
    	
    	if (folio == null) {
    		DpsLog.e(DpsLogCategory.DOWNLOAD, "null input parameter in backupOrigFolio");
    		return;
    	}
    	
    	// A null folio leaves the descriptor null and is only logged.
    	this._folioInstallationDescriptor = folio.createFolioInstallationDescriptor();
    }
    
    
    /**
     * Commits the update: deletes every orphaned part, then drops the snapshot. The map entries
     * are not removed. If a delete throws, the later deletes and the clearing are skipped, and the
     * error is only logged.
     */
    private void cleanOrigFolio() {
    	try {
    		DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.cleanOrigFolio, begins");
    		for (ArrayList<FolioPart<?>> partList: _getOrphanedPartsMap().values()) {
            	for (FolioPart<?> part : partList) {
            		part.delete();
            	}
            }
            
    		_folioInstallationDescriptor = null; 
    		
		} catch (Throwable e) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Warning: cleanOrigFolio fails, message =%s", e.getMessage());
		}
    }
    
    /**
     * Undoes in order: added parts are orphaned and deleted, replaced parts are re-attached to
     * their section by name and saved, and the folio's original values are restored and saved. A
     * SQLException stops the remaining steps and is only logged.
     */
    private void rollbackUpdate() {
    	try {
    		DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.rollbackUpdate begins");
        	// Handle new parts first
            for (ArrayList<FolioPart<?>> partList: _getNewPartsMap().values()) {
            	for (FolioPart<?> part : partList) {
            		
            		part.orphan();
            		part.delete();
            	}
            }
            
            // Re-associate all the Orphaned parts
            for (Map.Entry<String, ArrayList<FolioPart<?>>> entry : _getOrphanedPartsMap().entrySet()) {
                final String key = entry.getKey();
                final ArrayList<FolioPart<?>> list = entry.getValue();
                // The key is the section name recorded in fetchSectionUpdateBackupInfo.
                final Section sec = _getFolio().getSections().get(key);
                DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.rollback, re-associate to section %s", sec.getLocalStorageId());
                for (FolioPart<?> part : list) {
	            		part.associateFolio(_getFolio());
	            		part.associateSection(sec);
	            		// Handle OtherFolioParts, changing the name back to the original
	            		if (part instanceof OtherFolioPart) {
	            			// The directory is renamed back before persist, so the saved part
	            			// holds its restored root.
	            			restoreOtherFolioPartDir((OtherFolioPart) part);
	            		}
	            		part.persist();
            		
            	}
            }
            
            // Handle Folio Installation Descriptor, roll back to the original Folio values(version, build, etc)
            if (_folioInstallationDescriptor != null) {
            	_getFolio().updateInstallationWith(_key, _folioInstallationDescriptor);
            }

            _getFolio().persist();
            // The snapshot has been applied, so it is cleared.
            _folioInstallationDescriptor = null;

            DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.rollbackUpdate finishes");

        } catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "FolioUpdate.rollbackUpdate, catch SQLException, error message ="+ e);
		}
    }
    
    private void restoreOtherFolioPartDir(OtherFolioPart part) {
        // The backup suffix is dropped again. For example "/data/p1TEMP_BACKUP" is renamed back to
        // "/data/p1".
        final File root = part.getRoot();
        // A missing root, or one that is not a directory, is left untouched.
        if (root == null || !root.isDirectory()) {
        	return;
        }
        else {
        	String oldName = root.getAbsolutePath();
        	// Only a path ending with the backup suffix is renamed; any other path is left alone.
        	if (oldName.endsWith(SectionUpdate.BACKUP_DIRECTORY_SUFFIX)) {
        		String newName = oldName.substring(0, oldName.length() - SectionUpdate.BACKUP_DIRECTORY_SUFFIX.length());
        		
        		final File newDir = new File(newName);
        		
        		DpsLog.d(DpsLogCategory.DOWNLOAD, "restoreOtherFolioPart:  old filename=%s, new filename=%s", part.getRoot().getAbsolutePath(), newDir.getAbsolutePath());
        		
                try {
                    // renameTo returns false on failure; the part's root is updated only after a
                    // successful rename.
                    if (root.renameTo(newDir)) {
                        part.setRoot(_key, newDir);
                    } else {
                        DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newDir.getAbsolutePath());
                    }
                } catch (SecurityException se) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", root.getAbsolutePath());
                } catch (NullPointerException npe) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", root.getAbsolutePath());
                }
        		
        	}
        }
    }

    /**
     * Reads backup info from each active section whose current state-changing operation is a
     * SectionUpdate.
     */
    private void fetchUpdatedParts() {
        for (Section section : _getActiveSections()) {
        	DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.fetchUpdatedParts, inside loop, prepare to get BackupInfo from active sections");

            final Operation currentOp = section.getCurrentStateChangingOperation();
                           
            if (currentOp != null && currentOp instanceof SectionUpdate) {
                fetchSectionUpdateBackupInfo((SectionUpdate)currentOp);
            }
                
        }
    }

    /**
     * The tracking hooks below are all empty, so this operation records no tracking events for
     * start, completion, failure, cancel, errors or pauses.
     */
    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackFailure(Throwable t) {
    }

    @Override
    protected void trackCancel() {
    }

    @Override
    protected void trackRecoverableError(Throwable t) {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }

}
