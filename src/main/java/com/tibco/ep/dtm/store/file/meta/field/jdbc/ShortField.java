/*
 * Binds a nullable Short field to a SMALLINT parameter and reads it back into the key list,
 * keeping a SQL NULL distinct from zero.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ShortField extends AbstractJDBCRecordFieldMeta {

    protected ShortField(Field field) {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int columnIndex)
            throws SQLException {

        short shortValue = resultSet.getShort(columnIndex);
        // getShort returns 0 for SQL NULL, so wasNull separates a stored null, which is skipped,
        // from a real 0, which is added.
        if (resultSet.wasNull()) {
            return;
        }
        keyFields.add(getName(), shortValue);
    }

    @Override
    public void setStatementParameter(PreparedStatement statement, Object object, int parameterIndex)
            throws SQLException, IOException, IllegalAccessException {

        // The reflected value is cast to Short. A null binds a SMALLINT NULL and any other value
        // is unboxed.
        Short value = (Short) getField().get(object);
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.SMALLINT);
        } else {
            statement.setShort(parameterIndex, value);
        }
    }
}
