/*
 * Describes what a persistence adapter can accept: which child-class, serialization and
 * shape-change policies it supports, and fixed upper limits on fields, indexes, object types, and
 * character and binary lengths.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface AdapterSettings extends Settings {
	public boolean supportsChildPolicy(ChildClassPolicy policy);
	public boolean supportsSerializationStrategy(SerializationStrategy strategy);
	public boolean supportsShapeChangePolicy(ShapeChangePolicy shapeChangePolicy);
	public long getMaximumFieldsPerObject();
	public long getMaximumIndexsPerObject();
	public long getMaximumFieldsPerIndex();
	public long getMaximumObjectTypesPerContainer();
	public long getMaximumCharacterLength();
	public long getMaximumBinaryLength();
}
