/*
 * Read-only view of the store-wide policies: shape change, child class, over-length data, default
 * character and binary lengths, and default serialization.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface PolicySettings extends Settings {
	public ShapeChangePolicy getShapechangePolicy();
	public ChildClassPolicy getChildClassPolicy();
	public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy();
	public long getDefaultCharacterLength();
	public long getDefaultBinaryLength();
	public SerializationStrategy getDefaultSerializationStrategy();
}
