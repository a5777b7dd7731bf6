package com.tibco.ep.dtm.store.file;

/**
 * Adapter states.
 */
public enum AdapterState {

	/** Error. */
	ERROR,

	/** Initial. */
	INITIAL,

	/** Shutting down. */
	SHUTTING_DOWN,

	/** Shut down. */
	SHUT_DOWN,

	/** Active. */
	STARTED,
}
