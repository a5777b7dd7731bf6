package com.tibco.ep.dtm.store.file.meta;

import java.lang.reflect.Field;

/** Factory method used to create a RecordFieldMeta object.
 */
public interface RecordFieldMetaFactory {
	 /**
	  * Builds the field meta data for one reflected field.
	  */
	 RecordFieldMeta getRecordFieldMeta(final Field field);
}
