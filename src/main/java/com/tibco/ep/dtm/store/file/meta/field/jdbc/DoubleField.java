/*
 * Maps a nullable Double member to a DOUBLE column, reading it into key field lists and binding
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

public class DoubleField extends AbstractJDBCRecordFieldMeta
{
    protected DoubleField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final double d = resultSet.getDouble(column);
        // getDouble returns 0.0 for SQL NULL, so wasNull tells a stored 0.0 from a missing value;
        // a NULL column adds no key entry.
        if (resultSet.wasNull())
        {
            return;
        }
        keyFields.add(getName(), d);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Double d = (Double)getField().get(dtmObject);
        if (d == null)
        {
            // A null member binds a typed SQL NULL rather than 0.0, so it reads back as absent.
            ps.setNull(parameter, Types.DOUBLE);
        }
        else
        {
            ps.setDouble(parameter, d);
        }
    }
}
