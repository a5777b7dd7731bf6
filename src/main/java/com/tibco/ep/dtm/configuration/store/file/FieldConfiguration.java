/*
 * Per-field settings: size starts at 0 and the serialization strategy at DEFAULT, and the getters
 * return both as stored.
 */
package com.tibco.ep.dtm.configuration.store.file;

public class FieldConfiguration extends StoreConfiguration implements
		FieldSettings {

	private long size = 0L;
	private SerializationStrategy serializationStrategy = SerializationStrategy.DEFAULT;

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public SerializationStrategy getSerializationStrategy() {
		return serializationStrategy;
	}

}
