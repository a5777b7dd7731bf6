/*
 * Store-wide policies with concrete defaults: shape changes are errors, child classes are ignored,
 * over-length data is an error, character and binary lengths are 255, and serialization is BINARY.
 */
package com.tibco.ep.dtm.configuration.store.file;

public final class PolicyConfiguration extends StoreConfiguration implements PolicySettings {
	/**
	 * These fields are public and the getters return them directly, so assigning a field changes
	 * what its getter reports.
	 */
	public ShapeChangePolicy shapeChangePolicy = ShapeChangePolicy.ERROR;
	public ChildClassPolicy defaultChildClassPolicy = ChildClassPolicy.IGNORE;
	public DataExceedsMaxLengthPolicy defaultDataExceedsMaxLengthPolicy = DataExceedsMaxLengthPolicy.ERROR;
	/**
	 * The 255 defaults here contrast with RecordConfiguration, whose lengths start at 0.
	 */
	public long defaultCharacterLength = 255L;
	public long defaultBinaryLength = 255L;
	public SerializationStrategy defaultSerializationStrategy = SerializationStrategy.BINARY;



	@Override
	public ShapeChangePolicy getShapechangePolicy() {
		return shapeChangePolicy;
	}

	@Override
	public ChildClassPolicy getChildClassPolicy() {
		return defaultChildClassPolicy;
	}

	@Override
	public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy() {
		return defaultDataExceedsMaxLengthPolicy;
	}

	@Override
	public long getDefaultCharacterLength() {
		return defaultCharacterLength;
	}

	@Override
	public long getDefaultBinaryLength() {
		return defaultBinaryLength;
	}

	@Override
	public SerializationStrategy getDefaultSerializationStrategy() {
		return defaultSerializationStrategy;
	}
}
