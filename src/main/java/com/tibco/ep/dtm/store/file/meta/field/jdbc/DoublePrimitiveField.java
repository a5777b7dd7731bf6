/*
 * Maps a primitive double member to a DOUBLE column, reading it into key field lists and binding
 * it into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DoublePrimitiveField extends AbstractJDBCRecordFieldMeta
{
    protected DoublePrimitiveField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        // No NULL check here: JDBC yields 0.0 for SQL NULL, so a NULL column becomes a 0.0 key
        // value.
        final double d = resultSet.getDouble(column);
        keyFields.add(getName(), d);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        // Field.getDouble reads the primitive directly, with no boxing and no null case.
        ps.setDouble(parameter, getField().getDouble(dtmObject));
    }
}
