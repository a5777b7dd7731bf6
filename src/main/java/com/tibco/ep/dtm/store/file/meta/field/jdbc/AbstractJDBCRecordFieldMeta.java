package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class AbstractJDBCRecordFieldMeta extends RecordFieldMeta implements JDBCFieldAccessor
{
    private final Field field;
    protected AbstractJDBCRecordFieldMeta(Field field)
    {
        super(field);
        this.field = field;
    }

    public Field getField()
    {
        return this.field;
    }

    /**
     * Sets the statement parameter for this field from a byte array reference
     * rather than from the object itself. Not supported by default.
     */
    public void setStatementParameter(PreparedStatement statement, byte[] objectReference, int parameter)
            throws SQLException, IOException, IllegalAccessException
    {
        // should never get here since this method will not get called
        assert false;
        // Only subclasses that override this can bind from a byte array reference. With assertions
        // disabled the assert above does nothing, and the caller gets this exception instead.
        throw new RuntimeException("setStatementParameter(byte[] objectReference) not implemented for class " + getClass().getName());
    }
}
