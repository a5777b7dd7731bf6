/*
 * Maps a nullable Long member to a BIGINT column, reading it into key field lists and binding it,
 * or a typed NULL, into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class LongField extends AbstractJDBCRecordFieldMeta
{
    protected LongField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final long l = resultSet.getLong(column);
        // getLong returns 0 for SQL NULL, so wasNull separates a stored 0 from a missing value; a
        // NULL column adds no key entry.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), l);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Long l = (Long)getField().get(dtmObject);
        if (l == null)
        {
            // A null member binds a BIGINT-typed SQL NULL rather than 0, so it reads back as
            // absent.
            ps.setNull(parameter, Types.BIGINT);
        }
        else
        {
            ps.setLong(parameter, l);
        }
    }
}
