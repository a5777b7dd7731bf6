/*
 * Unchecked exception built from a message, or a message plus the underlying cause so its stack
 * trace stays chained.
 */
package com.tibco.ep.dtm.store.file;

public class SecondaryStoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public SecondaryStoreException(String message) {
		super(message);
	}

	public SecondaryStoreException(String message, Throwable cause) {
		super(message, cause);
	}


}
