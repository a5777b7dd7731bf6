/*
 * Reads and writes a primitive short field against a JDBC column, with no null handling in either
 * direction.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ShortPrimitiveField extends AbstractJDBCRecordFieldMeta {

	protected ShortPrimitiveField(Field field) {
		super(field);
	}

	@Override
	public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int columnIndex) throws SQLException {
		// A SQL NULL comes back from getShort as 0 and is added as 0, since the primitive field
		// cannot hold null.
		keyFields.add(getName(), resultSet.getShort(columnIndex));
	}

	@Override
	public void setStatementParameter(PreparedStatement statement, Object object, int parameterIndex)
			throws SQLException, IOException, IllegalAccessException {
		// getShort reads the primitive straight from the field, with no boxing.
		statement.setShort(parameterIndex, getField().getShort(object));
	}
}
