/*
 * Maps a java.util.Date member to a TIMESTAMP column by carrying its millisecond count across:
 * binding wraps it in a Timestamp, and reading unwraps it back to a plain Date for the key field
 * list.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class DateField extends AbstractJDBCRecordFieldMeta
{
    protected DateField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        // get from db as a sql.Timestamp, then convert back to util.Date
        final Timestamp timestamp = resultSet.getTimestamp(column);
        // getTimestamp returns null for SQL NULL, so a NULL column adds no key entry.
        if (timestamp == null)
        {
            return;
        }
        // Rebuilding from getTime gives a plain Date with millisecond precision rather than the
        // Timestamp subclass; a timestamp at 1500 ms becomes new Date(1500).
        keyFields.add(getName(), new Date(timestamp.getTime()));
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Date d = (Date)getField().get(dtmObject);
        if (d == null)
        {
            ps.setNull(parameter, Types.TIMESTAMP);
        }
        else
        {
            // keeps the date but does not keep the nanoseconds
            ps.setTimestamp(parameter, new Timestamp(d.getTime()));
        }
    }
}
