package com.calviza.filliboyakatalog.utils.operation;

import com.j256.ormlite.field.DatabaseField;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioUpdate;
import com.calviza.filliboyakatalog.library.operation.SectionDownload;
import com.calviza.filliboyakatalog.library.operation.SectionUpdate;
import com.calviza.filliboyakatalog.library.operation.exceptions.OperationException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.persistence.PostConstruct;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for background work that is persisted with ORMLite, run on an executor, and tracked
 * by both its owner and the OperationManager. Subclasses override doWork and call
 * checkForInterruption between steps so pause, cancel and suspend take effect.
 */
public class Operation<T> implements Runnable, PostConstruct {
	
	// Column names
	public static final String ID = "id";
	public static final String PROGRESS = "progress";
	public static final String STARTED = "started";
	public static final String IS_CANCELABLE = "isCancelable";
	public static final String IS_PAUSABLE = "isPausable";
	public static final String IS_DETERMINATE = "isDeterminate";
	public static final String IS_FAILURE_TERMINAL = "isFailureTerminal";
	public static final String STATE = "state";
	public static final String IS_STATE_CHANGING = "isStateChanging";

	protected OperationOwner _owner;
	
	@Inject
	OperationManager _operationManager;
	
	@Inject
	SignalFactory _signalFactory;
	
	@Inject
	BackgroundExecutor _executor;
	
	/**
	 * Released once per run by triggerCompletion; resume replaces it so each new run has a fresh
	 * latch for waitForCompletion.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);
	
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	
	/**
	 * Set by start and cleared by triggerCompletion, so it marks "a run is in flight" rather than
	 * "has ever started".
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
	
	/*
	 * Note: This doesn't handle the case where nothing ever calls postConstruct.
	 */
	private boolean _hasPostConstructed = false;
	
	/*
	 * Fields that will be saved to the DB
	 */

	@DatabaseField(columnName = ID, id = true)
	private String _id = null;
	
	private Object _stateLock = new Object();
	@DatabaseField(columnName = STATE)
	private OperationState _state = OperationState.INITIALIZED;
	
	private Throwable _throwable = null;
	
	protected T _progress = null;

	@DatabaseField(columnName = IS_CANCELABLE)
	protected boolean _isCancelable = false;
	
	@DatabaseField(columnName = IS_PAUSABLE)
	protected boolean _isPausable = false;
	
	@DatabaseField(columnName = IS_DETERMINATE)
	protected boolean _isDeterminate = false;
	
	@DatabaseField(columnName = IS_FAILURE_TERMINAL)
	protected boolean _isFailureTerminal = true;
	
	protected ModificationKey _key = null;
	
	/**
	 * Each field has its own lock, so reading progress or the id never waits on a state change.
	 */
	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();
	
	/**
	 * Thrown when start is called on an Operation that has already been started.
	 */
	public static class DoubleStartException extends Exception {

		private static final long serialVersionUID = 8758051277016709586L;
		
		public DoubleStartException(String message){
			super(message);
		}
	}
	
	public static class PausedException extends CancellationException {
		
		private static final long serialVersionUID = 1L;
	}
	
	public static class SuspensionException extends CancellationException {
		
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Not final because ORMLite sets it when loading a row.
	 */
	@DatabaseField(columnName = IS_STATE_CHANGING)
	private boolean _isStateChanging;
	
	public Operation() {
	}
	
	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}
	
	/**
	 * Initializes any properties of the Operation which could not be stored directly in the DB
	 */
	public void postConstruct(){
		_hasPostConstructed = true;
		// A row saved while ACTIVE has no thread running it after loading, so it comes back as
		// PAUSED and must be resumed explicitly.
		if (isActive()) {
			_state = OperationState.PAUSED;
		}

		// Signals are not persisted, so they are created here; until then the signal getters
		// return null.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		// Registration gives the Operation an id if it has none, so getId may be null before this
		// call.
		_operationManager.registerOperation(this);
	}
	
	/**
	 * If the Operation was loaded from the database, we don't need to postConstruct it
	 * @return Whether or not the Operation's postConstruct method should be called
	 */
	public boolean shouldPostConstruct(){
		return !_hasPostConstructed;
	}

	public void setOwner(OperationOwner owner) {
		// A null owner is ignored, but triggerCompletion still calls _owner, so an owner must be
		// set before the Operation finishes.
		if(owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}
	
	public void start(Executor executor) throws DoubleStartException {

		// getAndSet makes the check and the mark one atomic step, so two racing callers cannot
		// both execute the Operation.
		if(_started.getAndSet(true)) {
			throw new DoubleStartException("An Operation can't be started more than once");
		}

		executor.execute(this);
	}
	
	public void run() {
		
		Thread currentThread = Thread.currentThread();
		String tempName = currentThread.getName();
		// The thread is renamed for log readability and restored at the end; if anything escapes
		// before then, the pooled thread keeps the borrowed name.
		currentThread.setName(this.getClass().getSimpleName() + "@" + String.format("%01x", this.hashCode()));
		
		_started.set(true);
		
		try {
			// An Operation paused before it ran is still PAUSED here, so the CAS fails and the
			// thread blocks in checkForInterruption until it is resumed.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
				// Check for pause
				checkForInterruption();
			}
			
			doWork();
			// The CAS fails if pause, cancel or suspend changed the state during doWork;
			// checkForInterruption then waits or throws, and the second CAS completes the run
			// after a resume.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
				// If that fails, someone paused or cancelled us in the middle of the operation
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		} catch (SuspensionException e) {
			setState(OperationState.SUSPENDED);
		} catch (CancellationException e) {
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized(_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			
			// A non-terminal failure keeps its resources so resume can retry from where it
			// stopped.
			if(isFailureTerminal()) {
				cleanUp();
			}
		}
		
		try {
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		
		currentThread.setName(tempName);
	}
	
	protected void triggerCompletion(boolean force) throws OperationException {
		// Notify that the Operation is done
		if(_started.getAndSet(false)) {
			if(_latch.getCount() == 0){
				// Unreachable while resume swaps in a new latch before each restart; a count of
				// zero here means a run completed twice on one latch.
				throw new OperationException(OperationException.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}
			
			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}
		
		if(!force) {
			// Unless forced, an Operation whose failure is not terminal stays registered with its owner
			// and the OperationManager, so it can still be resumed.
			if(getState() == OperationState.FAILED && !isFailureTerminal()) {
				return;
			}
		}
		
		_owner.operationComplete(this);
		_operationManager.operationComplete(this);
		_removedSignal.dispatch(this);
		
		return;
	}
	
	protected void doWork() throws Throwable {}
	
	/**
	 * Checks to see if an operation needs to be paused or cancelled.
	 * @param throwOnPause If this method should throw the PausedException if the operation has been paused
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException {
		if(wasInterrupted()){
			// Any non-paused interruption is either CANCELLED or SUSPENDED; only cancellation
			// calls cleanUp.
			if (!isPaused()) {
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				} else {
					throw new SuspensionException();
				}
			}
			try {
				if (throwOnPause) {
					throw new PausedException();
				} else {
					waitForResume();
				}
			} catch (InterruptedException e) {
				if (isCancelled()) {
					// If canceled while waiting, clean up and throw an exception
					cleanUp();
					throw new CancellationException();
				} else if (isSuspended()) {
					throw new SuspensionException();
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Checks to see if the operation was interrupted (paused, cancelled or suspended)
	 * @throws InterruptedException
	 */
	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}
	
	/**
	 * Checks to see if an operation was interrupted (paused, cancelled or suspended)
	 * @return whether or not the operation was interrupted
	 */
	protected boolean wasInterrupted(){
		synchronized(_stateLock) {
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
		}
	}

	/**
	 * Waits until the operation is resumed. Should be called within a synchronized block 
	 * @throws InterruptedException
	 */
	protected void waitForResume() throws InterruptedException {
		// The loop guards against spurious wakeups; after each wake it checks whether the state
		// moved to a halting state rather than back to ACTIVE.
		while (getState() == OperationState.PAUSED) {
			wait();
			synchronized(_stateLock) {
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}
	
	/**
	 * Sets the progress of the Operation and dispatches a progressChanged signal. 
	 * @param progress The new progress value of the Operation
	 */
	protected void updateProgress(T progress){
		synchronized(_progressLock) {
			// An equal value dispatches nothing, which keeps listeners from firing on repeated
			// identical updates.
			if (_progress == null || !_progress.equals(progress)) {
				setProgress(progress);
				if(_progressSignal != null) {
					_progressSignal.dispatch(this);
				}
			}
		}
	}
	
	/**
	 * Changes the progress of the operation to the supplied value. This should only be used when the data is immediately going to be
	 * overwritten, and dispatching a signal is not required. Otherwise, updateProgress should be used.
	 * @param progress The new value of the progress of the Operation
	 */
	protected void setProgress(T progress){
		synchronized(_progressLock) {
			_progress = progress;
		}
	}
	
	/**
	 * Overridable method which cleans up resources used by the operation.
	 */
	protected void cleanUp(){
		
	}
	
	/**Compare and sets the state of the operation, returning whether or not the action was successful */
	public boolean compareAndSetState(OperationState expectedState, OperationState newState) {
		boolean wasSuccessful;
		
		synchronized(_stateLock) {
			// Both the check and setState happen under _stateLock, so no other transition can slip
			// in between them.
			if(_state.equals(expectedState)) {
				wasSuccessful = true;
				setState(newState);
			}
			else {
				wasSuccessful = false;
			}
		}
		
		return wasSuccessful;
	}
	
	/**
	 * Pauses the operation. 
	 * @return Whether or not the operation was paused
	 */
	public boolean pause() {
		boolean wasSuccessful = true;
		
		synchronized(_stateLock) {
			// Pausing something that is already paused counts as success; completed, failed or
			// non-pausable Operations refuse.
			if(!_state.equals(OperationState.PAUSED)) {
				if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
					setState(OperationState.PAUSED);
				}
				else {
					wasSuccessful = false;
				}
			}
		}
		
		return wasSuccessful;
	}
	
	/**
	 * Resumes a paused Operation. If the operation is not paused, it does nothing. If the operation is
	 * not running, then it starts it immediately. 
	 * @return Returns true if the Operation was paused or if the Operation has just been started.
	 */
	public boolean resume() {
		boolean wasPaused = false;
		boolean wasSuccessful = true;
		
		// Holding this, then _stateLock, lets notifyAll wake a thread in waitForResume; the lock
		// order matches checkForInterruption, which holds this and then reads the state.
		synchronized(this) {
			synchronized(_stateLock) {
				if(_state.equals(OperationState.PAUSED)){
					setState(OperationState.ACTIVE);
					notifyAll();
					wasPaused = true;
				}
			}
		}
		
		// A run that is not in flight is a failed, suspended or reloaded Operation; it restarts
		// with a cleared throwable and a new latch so waitForCompletion blocks again.
		if(!_started.get()) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);
			} catch (DoubleStartException e) {
				wasSuccessful = wasPaused;
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		} else {
			wasSuccessful = wasPaused;
		}
		
		return wasSuccessful;
		
	}
	
	/**
	 * Cancels the operation. Note that this method does not remove the Operation's Throwable, and only sets its state to canceled
	 * @return Whether or not the operation could be canceled.
	 */
	public boolean cancel() {
		boolean wasSuccessful = true;
		
		if(_isCancelable) {
			boolean wasFailed;
			boolean wasCancelled;
			synchronized(_stateLock) {
				wasFailed = _state == OperationState.FAILED;
				wasCancelled = _state == OperationState.CANCELLED;
				setState(OperationState.CANCELLED);
			}
			
			// A running Operation is only woken and cancels itself at its next check. Otherwise
			// nothing will run triggerCompletion, so cleanup and removal happen here with force.
			// Being already cancelled also takes the wake-only path, so cleanup runs only once.
			if (_started.get() && !wasFailed || wasCancelled) {
				synchronized(this) {
					notifyAll();
				}
			} else {
				cleanUp();
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		}
		else {
			wasSuccessful = false;
		}
		
		return wasSuccessful;
	}
	
	/** 
	 * "Suspends" an Operation.
	 * @return Always true
	 */
	public boolean suspend() {
		boolean wasFailed;
		
		// Notify so that a running Operation calls checkForInterruption, which will throw a SuspensionException
		synchronized(_stateLock) {
			wasFailed = _state == OperationState.FAILED;
			setState(OperationState.SUSPENDED);
		}
		
		// Suspend does not call cleanUp, unlike cancel; an idle Operation is only removed from its
		// owner and the manager.
		if(_started.get() && !wasFailed) {
			synchronized(this) {
				notifyAll();
			}
		} else {
			try {
				triggerCompletion(true);
			} catch (OperationException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e);
				return true;
			}
		}
		
		return true;
	}
	
	/* Simple functions that get/set fields */
	
	public String getId() {
		synchronized(_idLock) {
			return _id;
		}
	}
	
	/**
	 * Package-private so only OperationManager assigns ids.
	 */
	void setId(String id) {
		synchronized(_idLock) {
			_id = id;
		}
	}
	
	public OperationOwner getOwner() {
		return _owner;
	}
	
	/**
	 * Gets the state of the operation. The Operation should be manipulated using methods like pause(), start(), etc., and not by directly
	 * setting the state.
	 * @return The state of the Operation.
	 */
	public OperationState getState() {
		synchronized(_stateLock) {
			return _state;
		}
	}
	
	/**
	 * Sets the state of the operation. Use methods like pause(), start(), etc. to manipulate the Operation, and only use this method 
	 * in the pause, start, etc. 
	 * @param state OperationState value
	 * @return The original OperationState value of the Operation
	 */
	protected OperationState setState(OperationState state) {
		synchronized(_stateLock) {
			OperationState originalState = _state;
			if(!_state.equals(state)) {
				_state = state;
				if(_stateChangeSignal != null) {
					_stateChangeSignal.dispatch(this);
				}
			}

			return originalState;
		}
	}
	
	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}
	
	public boolean isSuspended() {
		return getState() == OperationState.SUSPENDED;
	}
	
	public boolean isDone() {
		// Relies on declaration order in OperationState: every state from COMPLETED onward is
		// final.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}
	
	public boolean isCancelable(){
		return _isCancelable;
	}
	
	public boolean isPausable(){
		return _isPausable;
	}
	
	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized(_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}
	
	public T getProgress() {
		synchronized(_progressLock) {
			return _progress;
		}
	}
	
	public Throwable getThrowable() {
		synchronized(_throwableLock) {
			return _throwable;
		}
	}
	
	public boolean isStateChanging() {
		return _isStateChanging;
	}
	
	/**
	 * This method will block the current thread until the Operation completes (fails, or is canceled)
	 * @param timeout Max time to wait for Operation to complete
	 * @param timeUnit Units of the timeout parameter, e.g. TimeUnit.SECONDS
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws OperationException If this method is called for an Operation in a state before ACTIVE 
	 */
	public void waitForCompletion(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException, OperationException {
		
		// INITIALIZED and PAUSED sort below ACTIVE, so waiting on an Operation that has not run is
		// refused.
		if(getState().compareTo(OperationState.ACTIVE) < 0){
			throw new OperationException(OperationException.INVALID_OPERATION_STATE, "Cannot wait for completion of an Operation in state: " + getState());
		}
		
		// The latch belongs to the current run; a resume after this returns installs a new one.
		if(!_latch.await(timeout, timeUnit)){
			throw new TimeoutException("Operation did not complete before the specified timeout");
		}
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}
	
	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}
	
	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}
	
	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}
	
	/**
	 * Static access method to getting an Operation and populating it with data in the database.
	 * @param owner
	 * @param operationId
	 * @return An Operation that has been refreshed with data from the database, or null if it can not be found.
	 * @throws SQLException
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String operationId) throws SQLException {
		// Ids are looked up in each subclass table in turn, because the id alone does not say
		// which table holds it; any other owner type gives null.
		Operation<?> operation;
		
		if(owner instanceof Folio) {
			
			operation = FolioDownload.getDao().queryForId(operationId);
			
			if (operation != null) {
				return operation;
			}
			
			operation = FolioUpdate.getDao().queryForId(operationId);
			
			if (operation != null) {
				return operation;
			}
			
			operation = FolioArchive.getDao().queryForId(operationId);
			
			if (operation != null) {
				return operation;
			}
			
			DpsLog.w(com.calviza.filliboyakatalog.debug.log.DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
			
		} else if(owner instanceof Section) {
			
			operation = SectionDownload.getDao().queryForId(operationId);
			
			if (operation != null) {
				return operation;
			}
			
			operation = SectionUpdate.getDao().queryForId(operationId);
			
			if (operation != null){
				return operation;
			}
			
			DpsLog.w(com.calviza.filliboyakatalog.debug.log.DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
			
		}
		
		return null;

	}
	
	/**
	 * Gives the Operation a reference to the ModificationKey of the object which it modifies.
	 * @param key ModificationKey for the object
	 */
	public void provideKey(ModificationKey key){
		_key = key;
	}

}
