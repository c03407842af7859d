/*
 * Runs a folio download as a pausable, cancelable Operation with byte-level progress. doWork
 * checks the network and version compatibility, then loops. On each pass it calls preDownload,
 * which checks quota, entitlement, format and storage and refreshes the folio from its manifest
 * and metadata. It then calls processQueue, which moves sections from a priority queue into a
 * one-slot active set and starts or resumes their section downloads. Between passes the worker
 * waits on _workLock until a section's done signal, a cancel or a resume wakes it. Section
 * progress is summed as deltas, and both section collections are serialized into a database column
 * so a download can continue after a restart.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.distribution.EntitlementVerificationResponse;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.library.operation.exceptions.FolioDownloadException;
import com.calviza.filliboyakatalog.library.operation.exceptions.ManifestRetrievalFailedException;
import com.calviza.filliboyakatalog.library.operation.exceptions.MetadataRetrievalFailedException;
import com.calviza.filliboyakatalog.library.operation.exceptions.NetworkUnavailableException;
import com.calviza.filliboyakatalog.library.operation.exceptions.OperationException;
import com.calviza.filliboyakatalog.library.operation.exceptions.SectionDownloadException;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.library.preview.PreviewDescriptor;
import com.calviza.filliboyakatalog.library.preview.PreviewLoadPriority;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.persistence.Persistable;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.persistence.PostConstruct;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.AlertUtils;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.NotificationHelper;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * T is the concrete subclass type: persist and unpersist cast this to T to hand it to the DAO from
 * getInternalDao.
 */
@ThreadSafe
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements PostConstruct, Persistable

{
	/**
	 * Static field, filled by BaseFolioDownload$$StaticInjection rather than per instance.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Column names: FOLIO holds the folio's foreign key, and SERIALIZED_PERSISTENCE_DATA holds the
	 * Base64 text that loadSerializedPersistenceData decodes back into the section collections.
	 */
	public static final String FOLIO = "folioId";
	public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";
	
	// only one section downloads at a time
	private static final int NUM_SIMULTANEOUS_SECTION_DOWNLOADS = 1;
	/**
	 * Becomes true on the first call to either collection accessor; getAndSet ensures the
	 * persisted data is decoded at most once.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	/**
	 * Pending sections; poll in processQueue takes them in Section's natural ordering.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * Sections whose download has begun. Because the capacity is
	 * NUM_SIMULTANEOUS_SECTION_DOWNLOADS, add throws IllegalStateException while the slot is full.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(NUM_SIMULTANEOUS_SECTION_DOWNLOADS);
	/**
	 * False after a database load, when _folio is whatever ORMLite built from the foreign key;
	 * _getFolio then queries the full row once.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	
	/**
	 * Set by verifyEntitlement in preDownload. postDownload reads its downloadCompleteNonce, so
	 * preDownload must have run in the same process first.
	 */
	protected EntitlementVerificationResponse _er;
	
	@DatabaseField(columnName = FOLIO, foreign = true)
	@GuardedBy("this")
	private Folio _folio;
	
	/**
	 * Recoverable section failure, recorded by _doneHandler and rethrown by checkForFailure; it is
	 * stored as a serialized column.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;
	
	@DatabaseField(columnName = SERIALIZED_PERSISTENCE_DATA)
	protected String _serializedPersistenceData;

	/**
	 * Monitor between the worker in doWork and the threads that signal more work. _workSignalled
	 * remembers a signal sent while no one was waiting, so that signal is not lost.
	 */
	private final Object _workLock = new Object();
	@GuardedBy("_workLock")
	private boolean _workSignalled = false;
	
	private final Object _persistenceLock = new Object();
	/**
	 * Once unpersist has run, persist does nothing, so a late save cannot recreate the deleted
	 * row.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * Not stored in the database, and resume sets it back to false, so quota, entitlement,
	 * manifest and metadata are checked again on every run.
	 */
	protected boolean _preDownloadComplete = false;
	
	@Inject
	PersistenceUtils _persistenceUtils;
	
	@Inject
	AlertUtils _alertUtils;
	@Inject
	@GuardedBy("this")
	LibraryOperationFactory _operationFactory;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	@GuardedBy("this")
	DistributionService _distributionService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	NotificationHelper _notificationHelper;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	TrackerService _trackerService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;

	/**
	 * Replaced on each acquireWifiLock call; the finally block in doWork releases it.
	 */
	private WifiManager.WifiLock _wifiLock = null;
	
	public BaseFolioDownload()
	{
		super(true);
		// These flags let the base Operation treat this download as cancelable, pausable and
		// reporting determinate progress.
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		// A download loaded in the CANCELLED state gets its folio reset and its completion
		// triggered here, on the background executor. triggerCompletion(true) then deletes its
		// database row.
		if(this.getState().equals(OperationState.CANCELLED))
		{
			// handle the cancel
			this._executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					_getFolio().reset(_key);
					try
					{
						triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
	}
	
	/**
	 * Marks the folio as loaded, so _getFolio returns it without a query, and makes the folio the
	 * owner of this operation.
	 */
	public void setFolio(Folio folio)
	{
		_folio = folio;
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}
	
	@Override
	public FolioDownloadProgress getProgress()
	{
		// Builds progress lazily under _progressLock, so two first callers cannot both run
		// resetProgress.
		synchronized(this._progressLock)
		{
			if(super.getProgress() == null)
			{
				resetProgress();
			}
			
			return super.getProgress(); 
		}			
	}
	
	public Folio getFolio()
	{
		return _getFolio();
	}
	
	protected Folio _getFolio()
	{
		// Only the first caller refreshes the folio. If the query throws, the flag stays set and
		// the unrefreshed _folio is returned from then on. If the row is gone, queryForId returns
		// null, _folio becomes null, and doWork throws IllegalStateException.
		if(!_haveLoadedFolio.getAndSet(true))
		{
			try
			{
				setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
			}
		}
		
		return _folio;
	}
	
	@Override
	public void doWork() throws Throwable
	{
		try
		{
			_downloadManager.monitor(this);
			
			synchronized(this._isFailureTerminalLock)
			{
				// Cleared on every run, so a terminal failure from an earlier attempt does not
				// carry over.
				this._isFailureTerminal = false;
			}
			
			if(!this._networkUtils.isOnline())
			{
				throw new NetworkUnavailableException();
			}
			
			if(_getFolio() == null)
			{
				throw new IllegalStateException("setFolio was never called for FolioDownload");
			}
			
			if(!_getFolio().isCompatible())
			{
				throw new FolioDownloadException(FolioDownloadException.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _getFolio() + " that is newer" +
						" (V"  + this._getFolio().getTargetViewerVersion() + ") than this" +
						" viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
			}

			// The Wi-Fi lock is taken only after the cheap checks pass; the finally block releases
			// it on every exit path.
			acquireWifiLock();
			
			persist();
			
			checkForInterruption(false);
			
			// Records the server version as the installed version under this operation's key
			// before any section is fetched.
			this._getFolio().setInstalledVersion(this._key, this._getFolio().getCurrentServerVersion());

			final long startTime = System.currentTimeMillis();
			
			// start up a PriorityQueue with all of the sections for this Folio
			// then process the Queue as in the rest of doWork()
			if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
			{
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}
			
			// Loops until pre-download is done and both collections are empty. For example, with
			// three queued sections and one active slot, each pass starts at most one section and
			// then waits for its done signal.
			while(!(_preDownloadComplete) || (_getSectionQueue().size() > 0 || _getActiveSections().size() > 0))
	        {
				preDownloadIfNecessary();
		          
				if(_preDownloadComplete)
				{
					try
					{
						processQueue();
					}
					catch (PausedException e)
					{
						// Supress Paused exceptions, we are once again going to block.
					}
				}
				
				// Block if we are waiting on pre-downloading to complete or 
				// if there are active section (returned early from process 
				// queue) 
				if(!_preDownloadComplete || !_getActiveSections().isEmpty())
				{
					synchronized(_workLock)
					{
						// Skips waiting if a signal already arrived since the last pass, then
						// clears the flag so the next pass waits again.
						if(!_workSignalled)
						{
							_workLock.wait();
						}
						_workSignalled = false;
					}
				}
				
				// After waking, the loop checks for pause or cancel, and checkForFailure rethrows
				// any recorded section error so the catch below handles it.
				checkForInterruption();
				checkForFailure();
	        }
			
			postDownload();
			
			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", this._getFolio().getId(), System.currentTimeMillis() - startTime);
		}
		catch(Throwable t)
		{
			// A user-facing error is shown first, then the original Throwable is rethrown to the
			// caller of doWork.
			handleDownloadException(t);
			throw t;
		}
		finally
		{
			releaseWifiLock();
		}
	}	
	
	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException
	{
		if(!_preDownloadComplete)
		{
			try
			{
				preDownload();
			}
			catch (PausedException e)
			{
				// Supress Paused exceptions, we are once again going to block.
			}	
		}
	}
	
	private void handleDownloadException(final Throwable t)
	{
		// Only a ViewerException sets FAILED and may show a dialog; any other throwable is just
		// rethrown by doWork.
		if(t instanceof ViewerException)
		{
			this.setState(OperationState.FAILED);
			
			final ViewerException viewerException = (ViewerException)t;
			if(viewerException.getUserFacingErrorMessage() != null)
			{
				try
				{
					// if the ViewerException has a User Facing Message
					// display the exception's error
					Activity currentActivity = MainApplication.getCurrentActivity();
					if(currentActivity instanceof LibraryActivity)
					{
						// The dialog is built on the UI thread, and the activity is checked again
						// there because the user may have left the library screen in the meantime.
						currentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String userFacingErrorMessage = viewerException.getUserFacingErrorMessage();
								
								try
								{
									// Create a simple AlertDialog with the applicable message.
									AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
									
									if(alertBuilder != null)
									{
										alertBuilder.setMessage(userFacingErrorMessage);
										alertBuilder.setNegativeButton(R.string.ok, null);
										
										AlertDialog dialog = alertBuilder.create();
										
										if(MainApplication.getCurrentActivity() instanceof LibraryActivity)
										{
											dialog.show();
										}
									}
								} 
								catch (Throwable ignored)
								{
									// There should be an Activity for the AlertUtils to 
									// grab. If there isn't for some reason, fail silently;
								}
							}
						});
					}
				} 
				catch (Throwable ignored)
				{
					// There should be an Activity for getCurrentActivity
					// to grab. If one doesn't exist, just continue on silently.
				}
			}
		}
	}
	
	@Override
	public boolean cancel()
	{
		// Child sections are cancelled only when the base cancel succeeded. The waiting worker is
		// then woken so the loop can see the cancellation.
		if(super.cancel())
		{
			// tell all active sections to cancel		
			for(Section section : _getActiveSections())
			{
				Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
				if(currentStateChangingOperation != null)
				{
					currentStateChangingOperation.cancel();
				}
			}
			
			synchronized(_workLock)
			{
				this._workSignalled = true;
				this._workLock.notifyAll();
			}
			
			trackCancel();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Suspend this operation. If the suspension is successful, the operation
	 * will be in the suspended state.
	 * 
	 * @return true if the download was suspended, else false
	 */
	@Override
	public boolean suspend()
	{
		if(super.suspend())
		{
			// tell all active sections to suspend		
			for(Section section : _getActiveSections())
			{
				Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
				if(currentStateChangingOperation != null)
				{
					currentStateChangingOperation.suspend();
				}
			}
			return true;
		}
			
		return false;
	}
	
	@Override
	public boolean pause()
	{
		// A pause triggered by checkForFailure has _executionException set, so it is not tracked
		// as a user pause; trackRecoverableError reports it instead.
		if(this._executionException == null)
		{
			trackPaused();
		}
		
		if(super.pause())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD,"[PAUSE] Foliodownload w/ ID %s, %d active sections", this.getId(), this._getActiveSections().size());
			// tell all active sections to pause		
			for(Section section : _getActiveSections())
			{
				Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
				if(currentStateChangingOperation != null)
				{
					currentStateChangingOperation.pause();
				}
			}
			// persistIfStarted skips the save for a download whose work never started.
			this.persistIfStarted();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean resume()
	{
		// Both fields are cleared before super.resume, so the next run checks quota and
		// entitlement again and does not rethrow the old section error.
		this._preDownloadComplete = false;
		this._executionException = null;
		if(super.resume())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD,"[RESUME] Foliodownload w/ ID %s, %d active sections", this.getId(), this._getActiveSections().size());
			// Progress shows QUOTA_PENDING until preDownload moves it to QUOTA. doMoreWork wakes a
			// worker blocked in doWork.
			this.updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
			this.persistIfStarted();
			doMoreWork();
			return true;
		}
		return false;
	}
	
	public boolean addSection(Section section)
	{
		boolean success = false;
		// A section outside this folio is rejected with false. An accepted section adds its size
		// to the requested total; for example, 10 MB requested plus a 4 MB section gives 14 MB.
		if(this._getFolio().getSections().values().contains(section))
		{
			if(shouldDownloadSection(section))
			{
				// guard against manipulating the queue while it is being loaded from persistence
				synchronized(this._getSectionQueue())
				{
					// has to download the Section
					success = this._getSectionQueue().add(section);
					updateRequestedBytesProgress(this.getProgress().getTotalRequestedBytes() + section.getDownloadSize());
					persistIfStarted();
				}
			}
		}
		
		return success;
	}
	
	public boolean removeSection(Section section)
	{
		boolean success = false;
		if(!this._getFolio().getSections().values().contains(section))
		{
			success = false;
		}
		else
		{
			// guard against manipulating the queue while it is being loaded from persistence
			synchronized(this._getSectionQueue())
			{
				success = this._getSectionQueue().remove(section);
				// The section size is subtracted even when remove() returned false, that is when
				// the section was not queued.
				updateRequestedBytesProgress(this.getProgress().getTotalRequestedBytes() - section.getDownloadSize());
				persistIfStarted();
			}
		}
		
		return success;
	}
	
	@Override
	public void persist() throws SQLException
	{
		// The collections are serialized before _persistenceLock is taken. If serialization fails,
		// the previous _serializedPersistenceData is written with the row.
		if(!_unpersisted.get())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", this.getId(), this._folio);
			
			// The order matters: loadSerializedPersistenceData reads the queue first and the
			// active set second.
			List<Collection<?>> collections = new ArrayList<Collection<?>>(2);
			collections.add(0, _getSectionQueue());
			collections.add(1, this._getActiveSections());
			
			try
			{
				_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
			}
			catch(IOException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", this);
			}
			
			synchronized(_persistenceLock)
			{
				getInternalDao().createOrUpdate((T) this);
			}
		}
	}

	@Override
	public void unpersist() throws SQLException
	{
		// getAndSet makes the delete happen once and makes every later persist a no-op.
		if(!_unpersisted.getAndSet(true))
		{
			synchronized(_persistenceLock)
			{
				getInternalDao().delete((T) this);
			}
		}
	}
	
	@Override
	protected void cleanUp()
	{
		try
		{
			// Saves the current state first, then resets the folio's state held under _key.
			persist();
		}
		catch(SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
		}
		this._getFolio().reset(this._key);
	}
	
	@Override
	protected void triggerCompletion(boolean success) throws OperationException
	{
		super.triggerCompletion(success);
		
		// The row is deleted on success, on any end state other than FAILED, or when the failure
		// is terminal. A recoverable FAILED download stays in the database.
		if(success || (this.getState() != OperationState.FAILED || this.isFailureTerminal()))
		{
			try
			{
				unpersist();
			}
			catch(SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
	
	/**
	 * Subclass hooks: the DAO for T's table, the analytics callbacks, and the per-section download
	 * and filter used by processQueue and addSection.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;
	protected abstract void trackStartResume();
	protected abstract void trackFailure(Throwable t);
	protected abstract void trackComplete();
	protected abstract void trackCancel();
	protected abstract void trackPaused();
	protected abstract void trackPausedByAnotherDownload();
	protected abstract void trackRecoverableError(Throwable e);
	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> op);
	protected abstract void downloadSection(Section section);
	protected abstract boolean shouldDownloadSection(Section section);
	
	//----------private members----------//
	
	// last progress seen from each section download, used to compute deltas
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
	
	/**
	 * Both accessors decode the persisted collections on first use, so _sectionQueue and
	 * _activeSections must be read only through them.
	 */
	protected PriorityBlockingQueue<Section> _getSectionQueue()
	{
		loadSerializedPersistenceData();
		
		return _sectionQueue;
	}
	
	protected Collection<Section> _getActiveSections()
	{
		loadSerializedPersistenceData();
		
		return _activeSections;
	}
	
	private void loadSerializedPersistenceData()
	{
		// Runs once per instance even if decoding fails; after an error the collections keep
		// whatever was read before it.
		if(!this._haveLoadedQueues.getAndSet(true))
		{
			try {
				if(this._serializedPersistenceData != null && this._serializedPersistenceData.length() > 0)
				{
					// The stream holds the queue and then the active set, in the order persist
					// wrote them. Each section is looked up by id through the Section DAO.
					byte[] serializedData = Base64.decode(this._serializedPersistenceData, Base64.DEFAULT);
					
					ByteArrayInputStream inputByteStream = new ByteArrayInputStream(serializedData);
					ObjectInputStream persistenceStream = new ObjectInputStream(inputByteStream);
					
					Queryable<Section> sectionQueryable = new Queryable<Section>()
					{
						@Override
						public Section queryForId(String id) throws SQLException
						{
							return Section.getDao().queryForId(id);
						}
					};
					
					this._persistenceUtils.readPersistedObjectCollection(persistenceStream, this._sectionQueue, sectionQueryable);
					this._persistenceUtils.readPersistedObjectCollection(persistenceStream, this._activeSections, sectionQueryable);
					
					persistenceStream.close();
				}
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
			} catch (SQLException e) {
				DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
			}
		}
	}
	
	/**
	 * Guards _executionException between _doneHandler, which sets it, and checkForFailure, which
	 * rethrows it.
	 */
	private final Object _exceptionLock = new Object();
	private void acquireWifiLock()
	{
		final Context context = MainApplication.getAppContext();
		
		if(context != null)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if(wifiManager != null)
			{
				// A new lock is created on each call; WIFI_MODE_FULL keeps Wi-Fi active while the
				// download runs.
				this._wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());

				if(!this._wifiLock.isHeld())
				{
					this._wifiLock.acquire();
				}
			}
		}
	}
	
	private void releaseWifiLock()
	{
		if(this._wifiLock != null && this._wifiLock.isHeld())
		{
			this._wifiLock.release();
		}
	}
	
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException
	{
		// Each stage checks for pause or cancel first and then advances the progress state: QUOTA,
		// ENTITLEMENT, METADATA, and finally DOWNLOADING in preDownloadExtra.
		checkForInterruption(true);
		this.updateProgressState(FolioDownloadProgress.State.QUOTA);
		
		boolean verifyDownloadAllowed = this._distributionService.verifyDownloadAllowed();
		if(!verifyDownloadAllowed)
		{
			throw new FolioDownloadException(703, "It appears that this publisher account has run out of downloads.");
		}
		
		checkForInterruption(true);
		this.updateProgressState(FolioDownloadProgress.State.ENTITLEMENT);
		
		_er = this._distributionService.verifyEntitlement(_getFolio());
		if(_er == null)
		{
			throw new FolioDownloadException(704, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
		}

		// The folio is updated from the entitlement's descriptor before the format check, so the
		// check sees the server's format version.
		this._getFolio().updateWith(this._key, _er.folioDescriptor);
		
		if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
		{
			throw new FolioDownloadException(FolioDownloadException.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _folio + "which format version" +
					" (" + _folio.getFormatVersion() + ")" +
							" is smaller than the min version" + "(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
		}
		
		// Assert External Storage media is present and writable
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			throw new FolioDownloadException(FolioDownloadException.EXTERNAL_STORAGE_MISSING, "External storage is not present! Cannot download content.");
		}
		else
		{
			File rootExternalStorage = MainApplication.getAppContext().getExternalFilesDir(null);
			if(rootExternalStorage == null)
			{
				throw new FolioDownloadException(FolioDownloadException.EXTERNAL_STORAGE_ERROR, "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
			}
			else
			{
				// Make sure we have enough external storage available to download this folio
				StatFs statFs = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
				StatFs tempFileStatFs = _fileUtils.createStatFs(this._getFolio().getTempFile(_key).getParent());
				
				long extAvail;
				long tempAvail;
				
				// Equal free block counts are taken to mean both paths share one volume, which
				// must then hold the download plus the uncompressed size. For example, 1000 free
				// blocks of 4096 bytes give 4,096,000 bytes, which is enough for a 1,000,000-byte
				// download with 2,000,000 bytes uncompressed.
				if(statFs.getAvailableBlocks() == tempFileStatFs.getAvailableBlocks())
				{
					// The long cast keeps blocks times block size from overflowing int on large
					// volumes.
					if((statFs.getAvailableBlocks() * (long)statFs.getBlockSize() < this._getFolio().getDownloadSize() + this._getFolio().calculateUncompressedSize()))
					{
						throw new FolioDownloadException(FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
					}
				}
				else
				{
					// In the case of different roots, we need to break the size up.
					// temp files are larger bc of temp, extract is larger bc of uncompressed.
					tempAvail = tempFileStatFs.getAvailableBlocks();
					extAvail = statFs.getAvailableBlocks();
					
					// On separate volumes, the temp volume needs room only for the download size
					// and the extract volume only for the uncompressed size.
					if(tempAvail * (long)tempFileStatFs.getBlockSize() < this._getFolio().getDownloadSize()
							|| extAvail * (long)statFs.getBlockSize() < this._getFolio().calculateUncompressedSize())
					{
						throw new FolioDownloadException(FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
					}
				}
			}
		}
		
		// Sums the sizes of the still-queued sections. The sum becomes the requested total only
		// when no total has been set yet, for example by addSection.
		long totalSectionBytes = 0;
		for(Section section : this._getSectionQueue())
		{
			totalSectionBytes += section.getDownloadSize();
		}
		
		this.updateProgress(this.getProgress().cloneForUpdate(this._getFolio().getDownloadSize(), 
				(this.getProgress().getTotalRequestedBytes() > 0L)? null : totalSectionBytes, null, null, null, FolioDownloadProgress.State.METADATA));
		
		checkForInterruption(true);
		
		// trackStartResume fires only after the quota, entitlement and storage checks have passed.
		trackStartResume();
		
		retrieveManifest();
		
		checkForInterruption(true);
		
		retrieveMetadata();

        // persists the updated folio to the db
		try
		{
			// Saves the folio after the manifest and metadata updates; a database error is logged
			// and the download goes on.
			this._getFolio().persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
		preDownloadExtra();
	}

	/**
	 * Subclasses may override this to add work. An override must set _preDownloadComplete, or
	 * doWork keeps calling preDownload on every pass.
	 */
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		this._preDownloadComplete = true;
	}
	
	/**
	 * Every failure, including a null descriptor, is tracked before it is thrown; the folio is
	 * updated only on success.
	 */
	private void retrieveManifest() throws ManifestRetrievalFailedException
	{
		FolioDescriptor folioDescriptor;
		try
		{
			folioDescriptor = _distributionService.retrieveManifest(_folio);
		}
		catch(ManifestRetrievalFailedException e)
		{
			trackFailure(e);
			
			throw e;
		}
		catch(IllegalArgumentException e)
		{
			trackFailure(e);
			
			throw e;
		}
		
		if(folioDescriptor == null)
		{
			ManifestRetrievalFailedException e = new ManifestRetrievalFailedException(ManifestRetrievalFailedException.UNKNOWN_ERROR);
			
			trackFailure(e);
			
			throw e;
		}
		
		_getFolio().updateWith(_key, folioDescriptor);
	}
	
	/**
	 * Same pattern as retrieveManifest, applied to the metadata descriptor.
	 */
	private void retrieveMetadata() throws MetadataRetrievalFailedException
	{
		FolioDescriptor folioDescriptor;
		try
		{
			folioDescriptor = _distributionService.retrieveMetadata(_folio);
		}
		catch(MetadataRetrievalFailedException e)
		{
			trackFailure(e);
			
			throw e;
		}
		catch(IllegalArgumentException e)
		{
			trackFailure(e);
			
			throw e;
		}
		
		if(folioDescriptor == null)
		{
			MetadataRetrievalFailedException e = new MetadataRetrievalFailedException(MetadataRetrievalFailedException.UNKNOWN_ERROR);
			
			trackFailure(e);
			
			throw e;
		}
		
		_getFolio().updateWith(_key, folioDescriptor);
	}
	
	protected void postDownload() throws FolioDownloadException
	{
		// The server must accept the download-complete nonce from the entitlement before the folio
		// is marked installed and viewable; a refusal fails the download.
		updateProgressState(FolioDownloadProgress.State.NONCE);
		if(!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
		{
			throw new FolioDownloadException(FolioDownloadException.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
		}

		updateProgressState(FolioDownloadProgress.State.COMPLETED);
		
		trackComplete();
		
		_getFolio().setInstalled(this._key, true);
		_getFolio().setViewable(this._key, true);
		sendCompleteNotification();
	}
	
	private void processQueue() throws InterruptedException
	{
		checkForInterruption(true);
		
		synchronized(this)
		{
			// Restarts active sections restored from the database or left over from a pause. An
			// active operation, or no operation at all, leads to downloadSection; an inactive
			// operation gets its handlers re-attached and is resumed.
			if(!_getActiveSections().isEmpty())
			{
				// Resume/start downloading the active sections
				for(Section section : _getActiveSections())
				{
					boolean downloadSection = false;
					Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
					if(currentStateChangingOperation != null)
					{
						if(currentStateChangingOperation.isActive())
						{
							// Already working on downloading this section
							downloadSection = true;
						}
						else 
						{
							// Should pick up where we left off
							watchOperation(section);
							currentStateChangingOperation.resume();
						}
					}
					else
					{
						// This section is active, but there is no operation associated with it. Start it downloading
						downloadSection = true;
					}
					
					if(downloadSection)
					{
						downloadSection(section);
					}
				}
			}
			
			// Start new sections while fewer than the max number of concurrent Section downloads are active
			while(_getActiveSections().size() < NUM_SIMULTANEOUS_SECTION_DOWNLOADS)
			{
				Section section;
				
				synchronized(this._getSectionQueue())
				{
					// synchronized against addSection and removeSection
					section = this._getSectionQueue().poll();
				}
				
				if(section == null)
				{
					// An empty queue ends the pass without reaching the persist below.
					return;
				}
				else
				{
					// sections that don't need downloading are skipped and never become active
					if(this.shouldDownloadSection(section))
					{
						this._getActiveSections().add(section);
						
						Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
						if(currentStateChangingOperation != null)
						{
							watchOperation(section);
							currentStateChangingOperation.resume();
						}
						else
						{
							downloadSection(section);
						}
					}
				}
			}
		}

		try 
		{
			persist(); // Persist the state of activeSections/sectionQueue
		} 
		catch (SQLException e) 
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
		}
	}
	
	/**
	 * Attaches this download's progress and done handlers to a BaseSectionDownload; _doneHandler
	 * detaches them again when the section finishes.
	 */
	protected void watchOperation(Section section)
	{
		Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
		if(currentStateChangingOperation instanceof BaseSectionDownload)
		{
			BaseSectionDownload sectionDownload = (BaseSectionDownload)currentStateChangingOperation;
			sectionDownload.getProgressSignal().add(this._progressHandler);
			sectionDownload.getWorkDoneSignal().add(this._doneHandler);
		}
	}
	
	private void checkForFailure() throws Throwable
	{
		// FAILED while the loop is still running is treated as an illegal state.
		if(this.getState() == OperationState.FAILED)
		{
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
		}
		else
		{
			// A recorded section error pauses the whole download and is rethrown to end doWork;
			// resume clears it later.
			synchronized(this._exceptionLock)
			{
				if(this._executionException != null)
				{
					this.pause();
					trackRecoverableError(this._executionException);
					
					// rethrow the exception
					throw this._executionException;
				}
			}
		}
	}
	
	private void resetProgress()
	{
		// Rebuilds progress from scratch. For example, a 2 MB installed section plus an active
		// section at 512 KB gives 2.5 MB downloaded. It also seeds _operationProgress so later
		// section deltas start from those values.
		FolioDownloadProgress newProgress = new FolioDownloadProgress(this._getFolio().getDownloadSize());
		
		long progressBytesDownloaded = 0L;
		
		// init all of the currently tracked section progresses by adding their
		// bytes to the FolioDownloadProgress object
		for(Section section : _getActiveSections())
		{
			section.associateFolio(this._getFolio());
			// assume that the current section is associated with the folio
			if(section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				BaseSectionDownload sectionDownload = (BaseSectionDownload)section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress progess = sectionDownload.getProgress();
				progressBytesDownloaded += progess.getBytesDownloaded();
				
				_operationProgress.put(sectionDownload, progess);
			}
		}
		
		// if the section has finished downloading already, we have to add all of the bytes
		// for the completed section
		for(Section section : _getFolio().getSections().values())
		{
			if(section.isInstalled())
			{
				progressBytesDownloaded += section.getDownloadSize();
			}
		}
		
		newProgress.setBytesDownloaded(progressBytesDownloaded);
		
		this.setProgress(newProgress);
	}
	
	private void doMoreWork()
	{
		// The flag is set before notify, so a worker that is not yet waiting still sees the signal
		// on its next pass.
		synchronized(_workLock)
		{
			_workSignalled = true;
			_workLock.notify();
		}
	}
	
	/**
	 * Update the download progress from a download progress update signaled by a section download.
	 * Fire the progress update signal as necessary.
	 * @param downloadProgress the DownloadProgress of the section
	 */
	private void updateDownloadProgress(DownloadProgress downloadProgress)
	{
		// _progressHandler passes a FolioDownloadProgress that already holds the summed byte
		// counts.
		synchronized(this._progressLock)
		{
			// The section's totals replace the current ones.
			this.updateProgress(this.getProgress().cloneForUpdate(downloadProgress.getTotalBytes(), null, downloadProgress.getBytesDownloaded(), downloadProgress.getBytesExtracted(), downloadProgress.getBytesValidated(), null));
		}
	}
	
	protected void updateProgressState(FolioDownloadProgress.State state)
	{
		synchronized(this._progressLock)
		{
			this.updateProgress(this.getProgress().cloneForUpdate(null, null, null, null, null, state));
		}
	}
	
	/**
	 * Update the total bytes this FolioDownload is aware of that are in its requested sections.
	 * Fire the progress update signal as necessary.
	 * 
	 */
	protected void updateRequestedBytesProgress(long requestedBytes)
	{
		synchronized(this._progressLock)
		{
			this.updateProgress(this.getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
		}
	}
	
	private void sendCompleteNotification()
	{
		int previewWidth = 0;
		
		Orientation orientation = null;
		
		// A portrait preview is preferred over a landscape one. With neither version at 1 or
		// above, the placeholder icon is sent at once.
		if(this._getFolio().getPortraitPreviewVersion() >= 1)
		{
			orientation = Orientation.PORTRAIT;
		}
		else if(this._getFolio().getLandscapePreviewVersion() >= 1)
		{
			orientation = Orientation.LANDSCAPE;
		}
		else 
		{
			sendFolioDownloadNotificationWithPlaceholder();
			return;
		}

		previewWidth = this._notificationHelper.getNotificationPreviewDimensions(this._getFolio().getTargetDimensions(), orientation).width;
		
		final PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
		final PreviewLoadPriority iconLoadPriority = priorityGenerator.getNext();
		
		PreviewDescriptor previewDescriptor = new PreviewDescriptor(this._getFolio(), orientation, previewWidth);
		
		// The notification is sent later, by _notificationPreviewLoadDoneHandler, when the preview
		// request finishes.
		FolioPreviewProvider.RequestFuture previewFuture = this._folioPreviewProvider.getPreviewFuture(previewDescriptor, iconLoadPriority);
		previewFuture.getDoneSignal().add(this._notificationPreviewLoadDoneHandler);
		this._folioPreviewProvider.submit(previewFuture);
	}

	private void sendFolioDownloadNotificationWithPlaceholder()
	{
		RefCountedBitmap placeholderIcon = this._bitmapFactory.createScaledBitmap(
				this._bitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_cover_placeholder), 
				this._notificationHelper.getNotificationIconWidth(), this._notificationHelper.getNotificationIconHeight());
		
		// fire off the notification; without room in the bitmap pool it goes without an icon
		sendFolioDownloadNotification(placeholderIcon != null ? placeholderIcon.getBitmap() : null);
	}
	
	private void sendFolioDownloadNotification(Bitmap icon)
	{
		final String title = this._getFolio().getMagazineTitle();
		final String message = MainApplication.getAppContext().getResources().getString(R.string.finished_downloading_notification);
		
		this._notificationHelper.sendNotification(title, message, icon, R.drawable.ic_notification, R.id.notification_download_complete);
	}

	@SuppressWarnings("rawtypes")
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> progressUpdater)
		{
			BaseSectionDownload.Progress lastProgress = _operationProgress.get(progressUpdater);
			
			long lastBytesDownloaded = (lastProgress == null)? 0L : lastProgress.getBytesDownloaded();
			long lastBytesExtracted = (lastProgress == null)? 0L : lastProgress.getBytesExtracted();
			long lastBytesValidated = (lastProgress == null)? 0L : lastProgress.getBytesValidated();
			
			// only update the delta of the bytes downloaded
			long downloadDelta = progressUpdater.getProgress().getBytesDownloaded() - lastBytesDownloaded;
			long extractionDelta = progressUpdater.getProgress().getBytesExtracted() - lastBytesExtracted;
			long validationDelta = progressUpdater.getProgress().getBytesValidated() - lastBytesValidated;
			
			// update the overall bytes downloaded
			FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
					null, 
					null,
					getProgress().getBytesDownloaded() + downloadDelta,
					getProgress().getBytesExtracted() + extractionDelta,
					getProgress().getBytesValidated() + validationDelta,
                    null);
			
			// The baseline moves forward even when the update below is skipped, so bytes reported
			// while the download is not ACTIVE are never added later.
			_operationProgress.put(progressUpdater, progressUpdater.getProgress());
			
			// only update while this download is active
			if(OperationState.ACTIVE.equals(getState()))
			{
				updateDownloadProgress(newProgress);
			}
		}
	};
	
	@SuppressWarnings("rawtypes")
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		// Runs when a section operation finishes: it records any throwable, detaches both
		// handlers, and wakes the worker.
		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> payload)
		{
			synchronized(_exceptionLock)
			{
				if(payload.getThrowable() != null)
				{
					_executionException = payload.getThrowable();
				}
			}
			
			payload.getWorkDoneSignal().remove(_doneHandler);
			payload.getProgressSignal().remove(_progressHandler);

			// A section leaves the active set on success or on a terminal failure, and a terminal
			// failure also puts it back in the queue. With a recoverable error the section stays
			// active, so processQueue resumes it after the pause.
			if(payload.isFailureTerminal() || _executionException == null)
			{
				_getActiveSections().remove(((BaseSectionDownload)payload).getSection());
				// if it's completed or the error is unrecoverable (paused or failedTerminal), 
				// clear the progress and exception
				_operationProgress.remove(payload);
				
				if(_executionException != null)
				{
					// put the section back in the queue!
					_getSectionQueue().add((Section)payload.getOwner());
				}
			}
			
			onSectionDownloadDone(payload);
			
			doMoreWork();
		}
	};
	
	private Signal.Handler<FolioPreviewProvider.RequestFuture> _notificationPreviewLoadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
	{
		@Override
		public void onDispatch(FolioPreviewProvider.RequestFuture payload)
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "received done signal that notification preview is ready.");
			RefCountedBitmap previewImage = null;
			
			try
			{
				
				previewImage = payload.get();
			}
			catch (InterruptedException e)
			{
				DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
			}
			catch (ExecutionException e)
			{
				DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
			}

			// Any failure to get the image falls back to the placeholder icon.
			if(previewImage != null)
			{
				// Crops the top-left, icon-sized region of the preview rather than scaling it.
				Bitmap bitmapToUse = Bitmap.createBitmap(previewImage.getBitmap(), 0, 0, _notificationHelper.getNotificationIconWidth(), 
						_notificationHelper.getNotificationIconHeight());
				
				sendFolioDownloadNotification(bitmapToUse);
			}
			else
			{
				DpsLog.w(DpsLogCategory.DOWNLOAD, "No bitmap available on done signal. Using placeholder.");
				sendFolioDownloadNotificationWithPlaceholder();
			}
		}
	};
		
	protected void persistIfStarted()
	{
		// _started comes from Operation. Before the download starts, changes such as added
		// sections stay in memory only.
		if(this._started.get())
		{
			try
			{
				this.persist();
			}
			catch(SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}
	
	public String getFolioName()
	{
		// Joins the title, product id and issue id with ": " separators.
		return this._getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
	}
}
