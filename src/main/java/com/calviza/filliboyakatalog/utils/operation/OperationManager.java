/*
 * Keeps the registry of live Operations keyed by ID, and hands out IDs made of the Native- prefix
 * followed by a random UUID. Operations add themselves in postConstruct and are removed when they
 * complete. A read-write lock guards the map. One ID is computed ahead of time on the background
 * executor, and each time it is consumed the next one is scheduled.
 */
package com.calviza.filliboyakatalog.utils.operation;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;
import com.calviza.filliboyakatalog.signal.collection.SignalingMap;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {
	
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();
	
	private SignalingHashMap<String, Operation<?>> _currentOperations;
	
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable;
	
	private static final String NATIVE_OP_TOKEN = "Native-";
	
	BackgroundExecutor _executor;
	
	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_currentOperations = new SignalingHashMap<String, Operation<?>>();
		
		_uuidCallable = new Callable<String>() {

			@Override
			public String call() throws Exception {
				return NATIVE_OP_TOKEN + UUID.randomUUID();
			}
			
		};
		
		_executor = executor;
		
		// Generate the next ID ahead of time in the background
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}
	
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		SignalingMap<String, Operation<?>> returnMap;
		_readLock.lock();
		try {
			// The lock only guards reading the field, and callers get the live map itself, so
			// later registrations and removals show through it.
			returnMap = _currentOperations;
		}
		finally {
			_readLock.unlock();
		}
		
		return returnMap;
	}
	
	void registerOperation(Operation<?> operation){
		_writeLock.lock();
		try {
			if(operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			_currentOperations.put(operation.getId(), operation);
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	void operationComplete(Operation<?> operation){
		_writeLock.lock();
		try {
			_currentOperations.remove(operation.getId());
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			// get blocks until the background task has produced its value, and it rethrows a
			// failure inside the Callable as ExecutionException.
			return _uuidRequest.get();
		}
		finally {
			// The replacement is scheduled in finally, so a fresh future exists even when get
			// throws. This runs under the write lock held by registerOperation, so two callers
			// never consume the same future.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
	
}
