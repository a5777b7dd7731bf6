/*
 * Two-way column contract: one method copies a result column into a key field list, the other
 * binds a member's value from an object into a statement parameter.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface JDBCFieldAccessor
{
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int column) throws SQLException;

    public void setStatementParameter(PreparedStatement statement, Object dtmObject, int parameter) throws SQLException, IOException, IllegalAccessException;
}
