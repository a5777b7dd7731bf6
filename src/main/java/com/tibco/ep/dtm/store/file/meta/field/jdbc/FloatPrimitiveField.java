/*
 * Maps a primitive float member to a numeric column, reading it into key field lists and binding
 * it into prepared statements.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FloatPrimitiveField extends AbstractJDBCRecordFieldMeta
{
    protected FloatPrimitiveField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        // No NULL check here: JDBC yields 0.0 for SQL NULL, so a NULL column becomes a 0.0 key
        // value.
        final float f = resultSet.getFloat(column);
        keyFields.add(getName(), f);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        // Field.getFloat reads the primitive directly, with no boxing and no null case.
        ps.setFloat(parameter, getField().getFloat(dtmObject));
    }
}
