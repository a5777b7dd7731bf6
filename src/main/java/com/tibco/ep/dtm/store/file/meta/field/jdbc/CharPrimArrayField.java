/*
 * Stores a char[] member as text: the array becomes a String when bound and is split back into
 * chars when read into a key field list, with a null array mapped to a VARCHAR NULL.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CharPrimArrayField extends AbstractJDBCRecordFieldMeta
{
    protected CharPrimArrayField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final String s = resultSet.getString(column);
        // A NULL column gives a null String and adds no key entry; an empty string still adds an
        // empty char array.
        if (s == null)
        {
            return;
        }
        keyFields.add(getName(), s.toCharArray());
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final char[] a = (char[])getField().get(dtmObject);
        if (a == null)
        {
            ps.setNull(parameter, Types.VARCHAR);
        }
        else
        {
            // String.valueOf(char[]) joins the characters, so {'a','b'} is bound as "ab".
            ps.setString(parameter, String.valueOf(a));
        }
    }
}
