package com.calviza.filliboyakatalog.utils.operation;

/** 
 * These are the values that are used for Operation.getState().  
 * It is important that they are declared in the following order: 
 * 1) Any state that can be moved/changed to other states other than FAILED should be lower
 * in the ordinal ordering
 * 2) All states where no more work can be done (eg, failed, completed, canceled, etc) should be higher in the ordinal ordering
 */
public enum OperationState {
	
	/**
	 * isDone and waitForCompletion compare ordinals, so any new state must be placed by these
	 * rules.
	 */
	INITIALIZED,
	PAUSED,
	ACTIVE,
	/**
	 * COMPLETED is the first state that isDone treats as finished.
	 */
	COMPLETED,
	FAILED,
	CANCELLED,
	SUSPENDED
}
