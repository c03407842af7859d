/*
 * Keeps one folio download running at a time by using a deque as a stack, and opens a folio
 * automatically when it is ready. monitor and the state-change handler push a newly active
 * download onto the head after pausing the previous head. When the head finishes, the done handler
 * pops it and resumes or starts the next entry, dropping entries that fail to start. Activity
 * lifecycle callbacks track the currently resumed activity. When the most recently pushed download
 * completes, or its folio becomes viewable while a LibraryActivity is current, the folio is opened
 * through FolioOpenController; the deque, that owner and the activity are guarded by locking on
 * the deque.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.FolioOpenController;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationOwner;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * Download manager implementation using the stack-based approach.
 */
public class StackDownloadManager implements DownloadManager, Application.ActivityLifecycleCallbacks {

	/**
	 * The context's application context must be MainApplication, or the cast throws. The instance
	 * injects its own fields from the application graph and registers for lifecycle callbacks, so
	 * it starts tracking activities as soon as it is built.
	 */
	@Inject
	public StackDownloadManager(Context context) {
		MainApplication app = (MainApplication) context.getApplicationContext();
		app.getApplicationGraph().inject(this);
		app.registerActivityLifecycleCallbacks(this);
		// Seeds the current activity from the application, so auto-open can work before the next
		// resume callback arrives.
		_currentActivity = MainApplication.getCurrentActivity();
	}

	@Override
	public void monitor(BaseFolioDownload<?> folioDownload) {
		// Finished downloads are ignored. Every unfinished one gets the state-change handler, so a
		// download that is not active yet is still pushed onto the stack when it starts later.
		if (!folioDownload.isDone()) {
			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]"
					, folioDownload.getState(), folioDownload.getFolioName());

			folioDownload.getStateChangeSignal().add(_stateChangeHandler);

			// An active download goes on top: the current head, if any, is paused first
			// (internalPause accepts null when the deque is empty).
			if (folioDownload.isActive()) {
				synchronized (_downloadDeque) {
					internalPause(_downloadDeque.peek());
					_downloadDeque.addFirst(folioDownload);
					addSignalHandlers(folioDownload);
					// Records the folio whose completion may trigger auto-open.
					_mostRecentlyDownloaded = folioDownload.getOwner();
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Do Nothing
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Do Nothing
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Clearing both values on pause, and the owner again on resume, means auto-open applies
		// only to downloads pushed while the current activity stays resumed.
		synchronized (_downloadDeque) {
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (_downloadDeque) {
			_currentActivity = activity;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Do Nothing
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Do Nothing
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Do Nothing
	}

	@GuardedBy("_downloadDeque")
	private void tryOpenFolio(Folio folio) {
		// All three conditions must hold. The owner is cleared before opening, so a second signal
		// for the same folio, such as viewable followed by completed, does not open it twice.
		if (folio.equals(_mostRecentlyDownloaded)
				&& (_currentActivity instanceof LibraryActivity)
				&& _folioOpenController.canAutoOpenFolio(folio)) {
			_mostRecentlyDownloaded = null;
			_folioOpenController.openFolio(folio);
		}
	}

	@GuardedBy("_downloadDeque")
	private boolean internalPause(BaseFolioDownload<?> folioDownload) {
		boolean isPause = false;

		if (folioDownload != null) {
			folioDownload.trackPausedByAnotherDownload();
			removeSignalHandlers(folioDownload);

			isPause = folioDownload.pause();
		}

		return isPause;
	}

	@GuardedBy("_downloadDeque")
	private boolean internalStart(BaseFolioDownload<?> folioDownload) {
		boolean isStarted = false;

		if (folioDownload != null) {
			addSignalHandlers(folioDownload);

			if (folioDownload.isPaused()) {
				isStarted = folioDownload.resume();

			} else if (folioDownload.isCancelled()) {
				// Cancelled operation will break the chain
				isStarted = true;

			} else {
				try {
					folioDownload.start(_executor);
					isStarted = true;
				} catch (Operation.DoubleStartException e) {
					// If this is thrown here, there's a bug somewhere else
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}
			}

			if (!isStarted) {
				removeSignalHandlers(folioDownload);
			}
		}

		return isStarted;
	}

	/**
	 * Casts the download's owner to Folio, so every monitored download must be owned by a Folio.
	 */
	private void addSignalHandlers(BaseFolioDownload<?> folioDownload) {
		folioDownload.getWorkDoneSignal().add(_doneHandler);
		((Folio) folioDownload.getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(BaseFolioDownload<?> folioDownload) {
		folioDownload.getWorkDoneSignal().remove(_doneHandler);
		((Folio) folioDownload.getOwner()).getChangedSignal().remove(_changeHandler);
	}

	@Inject
	BackgroundExecutor _executor;
	@Inject
	FolioOpenController _folioOpenController;

	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

	// Access is explicitly synchronized
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
	@GuardedBy("_downloadDeque")
	private OperationOwner _mostRecentlyDownloaded = null;
	@GuardedBy("_downloadDeque")
	private Activity _currentActivity = null;

	/**
	 * Tries to open a folio whose isViewable property changes; tryOpenFolio decides whether it is
	 * the one to open.
	 */
	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		public void onDispatch(List<PropertyChange<Folio>> changeList) {
			for (PropertyChange<Folio> change : changeList) {	
				if (change.getPropertyName().equals("isViewable")) {
					Folio folio = change.getChangedObject();
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}
		}
	};

	/**
	 * Logs the outcome, then advances the stack only if the finished download is the head. The
	 * loop peeks, tries to start, and polls off entries that fail. Example: deque [finished, A
	 * fails to start, B paused] pops the finished one, drops A, resumes B and stops; an empty
	 * deque makes internalStart(null) false and poll return null, which ends the loop.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			OperationState state = operation.getState();
			Throwable throwable = operation.getThrowable();
			String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

			if (throwable == null) {
				DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			} else {
				DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}

			synchronized (_downloadDeque) {
				if (operation.equals(_downloadDeque.peek())) {
					BaseFolioDownload<?> head = _downloadDeque.poll();
					removeSignalHandlers(head);

					// Drop downloads that cannot be started until one starts or the deque is empty
					while (!internalStart(_downloadDeque.peek()) && (_downloadDeque.poll() != null)) {
					}
				}
			}

			// Only a completed download, not a cancelled or failed one, tries to auto-open its
			// folio.
			if (state.equals(OperationState.COMPLETED)) {
				Folio folio = (Folio) operation.getOwner();
				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
				tryOpenFolio(folio);
			}
		}
	};

	/**
	 * Reacts to state changes of every monitored download, pushing it onto the stack when it
	 * becomes active outside the stack's own control.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			// Check if the download is done already first.
			if (operation.isDone()) {
				// Unregisters once the download is done, so the handler does not stay attached to
				// finished operations.
				operation.getStateChangeSignal().remove(_stateChangeHandler);
			} else {
				OperationState state = operation.getState();
				String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

				if (operation.isActive()) {
					// Operation is started
					// Put the operation on top of the deque
					synchronized (_downloadDeque) {
						BaseFolioDownload<?> head = _downloadDeque.peek();

						// An active head was started by this manager and needs only a log line.
						// Any other active download was started elsewhere, so the head is paused
						// and the download is moved to the top, with its old entry removed first
						// so it is never queued twice.
						if (operation.equals(_downloadDeque.peek())) {
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
						} else {
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
							internalPause(head);

							if (_downloadDeque.contains(operation)) {
								// Remove the download operation from the deque first.
								// Otherwise it may be queued twice.
								_downloadDeque.remove(operation);
							}

							_downloadDeque.addFirst((BaseFolioDownload<?>) operation);
							addSignalHandlers((BaseFolioDownload<?>) operation);

							_mostRecentlyDownloaded = operation.getOwner();
						}
					}

				} else if (operation.isPaused()) {
					// Operation is paused
					DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
				}
			}
		}
	};
}
