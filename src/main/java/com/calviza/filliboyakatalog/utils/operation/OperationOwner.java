package com.calviza.filliboyakatalog.utils.operation;

import com.calviza.filliboyakatalog.signal.collection.SignalingMap;

/**
 * Anything that owns Operations; an Operation registers itself through setOwner and is removed
 * through operationComplete when it finishes.
 */
public interface OperationOwner {

	/**
	 * Add an Operation to the OperationManager associated with the instance.
	 */
	public void registerOperation(Operation<?> operation);
	
	/** 
	 * Returns the instance's current Operations, keyed by Operation ID. 
	 */
	public SignalingMap<String, Operation<?>> getCurrentOperations();
	
	/**
	 * Removes an Operation from the OperationManager associated with the instance.
	 */ 
	public void operationComplete(Operation<?> operation);
	
	/**
	 * Returns the Current Operation of the owner that is state changing. 
	 */
	public Operation<?> getCurrentStateChangingOperation();
	
}
