/*
 * Produces field metadata by wrapping each reflected field in a plain RecordFieldMeta.
 */
package com.tibco.ep.dtm.store.file.meta;

import java.lang.reflect.Field;

public class DefaultRecordFieldFactory implements RecordFieldMetaFactory {

	@Override
	public RecordFieldMeta getRecordFieldMeta(Field field) {
		return new RecordFieldMeta(field);
	}
}
