/*
 * Stores a nullable Character member as a one-character string column, binding a CHAR-typed NULL
 * when the member is null.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CharacterField extends AbstractJDBCRecordFieldMeta
{
    protected CharacterField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final String chars = resultSet.getString(column);
        // Both a NULL column and an empty string add no key entry, so an empty value reads back as
        // absent; otherwise only the first character counts, so "ab" gives 'a'.
        if (chars == null || chars.isEmpty())
        {
            return;
        }
        keyFields.add(getName(), chars.charAt(0));
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Character c = (Character)getField().get(dtmObject);
        if (c == null)
        {
            ps.setNull(parameter, Types.CHAR);
        }
        else
        {
            // A non-null Character is bound as a one-character string, so 'q' becomes "q".
            ps.setString(parameter, String.valueOf(c));
        }
    }
}
