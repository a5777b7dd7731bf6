/*
 * Maps a nullable Integer member to an INTEGER column, reading it into key field lists and binding
 * it, or a typed NULL, into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerField extends AbstractJDBCRecordFieldMeta
{
    protected IntegerField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final int i = resultSet.getInt(column);
        // getInt returns 0 for SQL NULL, so wasNull separates a stored 0 from a missing value; a
        // NULL column adds no key entry.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), i);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Integer i = (Integer)getField().get(dtmObject);
        if (i == null)
        {
            // A null member binds a typed SQL NULL rather than 0, so it reads back as absent.
            ps.setNull(parameter, Types.INTEGER);
        }
        else
        {
            ps.setInt(parameter, i);
        }
    }
}
