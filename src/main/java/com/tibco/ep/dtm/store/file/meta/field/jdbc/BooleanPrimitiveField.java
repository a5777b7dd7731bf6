/*
 * Maps a primitive boolean member to a boolean column, reading it into key field lists and binding
 * it into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BooleanPrimitiveField extends AbstractJDBCRecordFieldMeta
{
    protected BooleanPrimitiveField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        // No NULL check here: JDBC returns false for SQL NULL, so a NULL column becomes a false
        // key value.
        final boolean b = resultSet.getBoolean(column);
        keyFields.add(getName(), b);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        // Field.getBoolean reads the primitive directly, with no boxing and no null case.
        ps.setBoolean(parameter, getField().getBoolean(dtmObject));
    }
}
