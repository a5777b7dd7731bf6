/*
 * Maps a byte[] member to a binary column: the array is read with getBytes into a key field list
 * and bound with setBytes, with a null array handled as SQL NULL in both directions.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BytePrimArrayField extends AbstractJDBCRecordFieldMeta
{
    protected BytePrimArrayField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final byte[] b = resultSet.getBytes(column);
        // getBytes itself returns null for SQL NULL, so no wasNull call is needed; a NULL column
        // adds no key entry, while an empty array is still added.
        if (b == null)
        {
            return;
        }
        keyFields.add(getName(), b);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final byte[] b = (byte[])getField().get(dtmObject);
        if (b == null)
        {
            // Bound as a VARBINARY-typed NULL so the driver knows the parameter type without a
            // value.
            ps.setNull(parameter, Types.VARBINARY);
        }
        else
        {
            ps.setBytes(parameter, b);
        }
    }
}
