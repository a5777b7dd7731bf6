package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BytePrimitiveField extends AbstractJDBCRecordFieldMeta
{
    protected BytePrimitiveField(Field field)
    {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException
    {
        // There is no NULL check because the primitive cannot be null. A NULL column is added as
        // 0, the value getByte returns for SQL NULL.
        final byte b = resultSet.getByte(column);
        keyFields.add(getName(), b);
    }

    @Override
    public void setStatementParameter(PreparedStatement ps, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException
    {
        ps.setByte(parameter, getField().getByte(dtmObject));
    }
}
