/*
 * Maps a nullable Float member to a REAL column, reading it into key field lists and binding it,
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

public class FloatField extends AbstractJDBCRecordFieldMeta
{
    protected FloatField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final float f = resultSet.getFloat(column);
        // getFloat returns 0.0 for SQL NULL, so wasNull tells a stored zero from a missing value;
        // a NULL column adds no key entry.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), f);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Float f = (Float)getField().get(dtmObject);
        if (f == null)
        {
            // A null member binds a REAL-typed SQL NULL rather than 0.0, so it reads back as
            // absent.
            ps.setNull(parameter, Types.REAL);
        }
        else
        {
            ps.setFloat(parameter, f);
        }
    }
}
