/*
 * Stores an enum member as its ordinal in an INTEGER column and decodes the stored integer by
 * indexing the enum type's constant array.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class EnumField extends AbstractJDBCRecordFieldMeta
{
    protected EnumField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        final int i = resultSet.getInt(column);
        // getInt returns 0 for SQL NULL, which would otherwise decode as the first constant, so
        // wasNull must be checked before the lookup.
        if (resultSet.wasNull())
        {
            return;
        }
        final Enum<?>[] enums = (Enum[])getType().getEnumConstants();
        assert enums != null;
        assert i < enums.length;
        assert enums[i] != null;
        // Lookup is by position: a stored 2 gives the third declared constant, so reordering or
        // inserting constants changes what existing rows decode to.
        keyFields.add(getName(), enums[i]);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        final Enum<?> e = (Enum<?>)getField().get(dtmObject);
        if (e == null)
        {
            ps.setNull(parameter, Types.INTEGER);
        }
        else
        {
            // Only the ordinal is written, not the name, so the column holds plain integers.
            ps.setInt(parameter, e.ordinal());
        }
    }
}
