/*
 * Maps a nullable Byte member to a small integer column, reading it into key field lists and
 * binding it, or a typed NULL, into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ByteField extends AbstractJDBCRecordFieldMeta
{
    protected ByteField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final byte b = resultSet.getByte(column);
        // getByte yields 0 for SQL NULL, so wasNull separates a stored zero from a missing value;
        // a NULL column adds no key entry.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), b);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Byte b = (Byte)getField().get(dtmObject);
        if (b == null)
        {
            // A null member binds a typed SQL NULL rather than 0, so it reads back as absent
            // instead of as zero.
            ps.setNull(parameter, Types.SMALLINT);
        }
        else
        {
            ps.setByte(parameter, b);
        }
    }
}
