/*
 * Read-only view of one field's size and serialization strategy.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface FieldSettings extends Settings {

	public long getSize();
	public SerializationStrategy getSerializationStrategy();

}
