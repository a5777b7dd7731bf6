/*
 * Stores a primitive char member as a one-character string column and reads the first character
 * back into a key field list.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CharPrimitiveField extends AbstractJDBCRecordFieldMeta
{
    protected CharPrimitiveField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final String chars = resultSet.getString(column);
        // Expects exactly one character in the column, for example "x" gives key value 'x'; the
        // check only runs when assertions are enabled.
        assert chars.length() == 1;
        keyFields.add(getName(), chars.charAt(0));
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final char c = getField().getChar(dtmObject);
        // The char is widened to a one-character String, so 'x' is bound as "x".
        ps.setString(parameter, String.valueOf(c));
    }
}
