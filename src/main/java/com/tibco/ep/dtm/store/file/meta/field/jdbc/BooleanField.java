/*
 * Maps a nullable Boolean member to a boolean column in both directions: fillKeyFieldValue copies
 * a result column into a key field list, and setStatementParameter binds the member's current
 * value into a prepared statement.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanField extends AbstractJDBCRecordFieldMeta
{
    protected BooleanField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final boolean b = resultSet.getBoolean(column);
        // getBoolean returns false for SQL NULL, so wasNull must be checked right after the read;
        // a NULL column adds no key entry at all.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), b);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Boolean b = (Boolean)getField().get(dtmObject);
        if (b == null)
        {
            // A null member binds a typed SQL NULL rather than false, so it reads back as absent.
            ps.setNull(parameter, Types.BOOLEAN);
        }
        else
        {
            ps.setBoolean(parameter, b);
        }
    }
}
