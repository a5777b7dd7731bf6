/*
 * Copies a String field to a VARCHAR parameter and reads the column back into the key list, with
 * null on either side meaning absent.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StringField extends AbstractJDBCRecordFieldMeta {

    protected StringField(Field field) {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int columnIndex)
            throws SQLException {

        String value = resultSet.getString(columnIndex);
        // getString signals SQL NULL by returning null, so no wasNull check is needed, and the
        // field is left out of the key list.
        if (value == null) {
            return;
        }
        keyFields.add(getName(), value);
    }

    @Override
    public void setStatementParameter(PreparedStatement statement, Object object, int parameterIndex)
            throws SQLException, IOException, IllegalAccessException {

        String value = (String) getField().get(object);
        if (value == null) {
            // A null field binds a VARCHAR-typed NULL, keeping the column empty rather than an
            // empty string.
            statement.setNull(parameterIndex, java.sql.Types.VARCHAR);
        } else {
            statement.setString(parameterIndex, value);
        }
    }
}
