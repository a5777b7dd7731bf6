package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.store.file.derby.TableLock;
import com.tibco.ep.dtm.store.file.meta.field.jdbc.JDBCFieldAccessor;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Class containing metadata for a class to be loaded/persisted using JDBC
 */
public class JDBCRecordMeta extends RecordMeta {

	public JDBCRecordMeta(JDBCRecordMetaFactory.JDBCRecordMetaBuilder builder)
			throws ConfigurationException {
		super(builder);
	}

	/**
	 * Method that builds objects from the result set of a select statement and inserts them into the dtm cache
	 * @param resultSet
	 * @param lockMode
	 */
	public void buildRecordsFromResultSet(ResultSet resultSet, LockMode lockMode) throws SQLException {

        RecordKeyMeta primaryKey = getIdentityKey();
        KeyManager<?> keyManager = new KeyManager<>();
        KeyQuery<?> keyQuery = keyManager.createKeyQuery(this.getTypeName(), primaryKey.getName());
        KeyFieldValueList keyFields = new KeyFieldValueList();
        KeyFieldValueList otherFields = new KeyFieldValueList();
        RecordFieldMeta [] fieldMetas = primaryKey.getFields();
        RecordFieldMeta [] recordFields = getFieldsForUpdate();

		// Columns are read by position: identity-key fields first at 1..k, then the update fields
		// right after. With 2 key fields and 3 update fields, key values come from columns 1-2 and
		// the rest from columns 3-5. The select list must follow this order.
		while (resultSet.next()) {
            // Both lists are reused for every row, so they are cleared here to keep one row's
            // values out of the next. An empty result set creates nothing.
            keyFields.clear();
            otherFields.clear();
            for (int p = 0; p < fieldMetas.length; p++) {
                // Every field here must be a JDBCFieldAccessor, or the cast throws
                // ClassCastException.
                JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fieldMetas[p];
                fieldMeta.fillKeyFieldValue(keyFields, resultSet, p + 1);
            }
            for (int p = 0; p < recordFields.length; p++) {
                JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) recordFields[p];
                fieldMeta.fillKeyFieldValue(otherFields, resultSet, p + fieldMetas.length + 1);
            }
            keyQuery.defineQuery(keyFields);
            // Looks up the object by the row's key and passes the non-key column values along for
            // the create case.
            keyQuery.getOrCreateSingleResult(lockMode, otherFields);
        }
    }


    /**
	 * This method sets the query parameters in the passed in statement, typically for an update operation.
	 * @param statement
	 * @param managedObject our ManagedObject containing the objects data
	 * @throws IllegalAccessException
	 * @throws SQLException
	 * @throws IOException
	 */
    public void setStatementParametersUpdate(PreparedStatement statement, Object managedObject) throws IllegalAccessException, SQLException, IOException {
        RecordFieldMeta [] updateFields = getFieldsForUpdate();
        assert (updateFields != null);
        // SET values take positions 1..n and key values follow from n+1. With 3 update fields and
        // 2 key fields, the key binds to 4 and 5. This must match the placeholder order in the
        // update statement.
        for (int p = 0; p < updateFields.length; p++) {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) updateFields[p];
            assert (fieldMeta != null);
            fieldMeta.setStatementParameter(statement, managedObject, p + 1);
        }

        RecordKeyMeta keyMeta = getIdentityKey();
        assert (keyMeta != null);
        RecordFieldMeta [] fieldMetas = keyMeta.getFields();
        assert (fieldMetas != null);
        int offset = updateFields.length + 1;
        for (int p = 0; p < fieldMetas.length; p++) {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fieldMetas[p];
            assert (fieldMeta != null);
            fieldMeta.setStatementParameter(statement, managedObject, p + offset);
        }
    }
    
    /**
     * This method is currently not supported and should never be called
     * @throws RuntimeException when called
     */
    public void setStatementParametersUpdate(PreparedStatement statement, byte [] objectReference) throws IllegalAccessException, SQLException, IOException {
    	assert (false);
    	throw new RuntimeException("setStatementParametersUpdate() not implemented for class " + this.getClass().getName());
    }


	@Override
	public boolean isUniqueKeyQuery(String keyName, ArrayList<KeyField> queryData) {
		// Always false for JDBC records, whatever key or query data is given.
		return false;
	}

	@Override
	public byte[] createObjectFromKeyData(ArrayList<ManagedObjectKeyField> queryData) {
		throw new RuntimeException("createObjectFromKeyData() not implemented for class " + this.getClass().getName());
	}


	@Override
	public boolean setNullKeysInQueryData(ArrayList<ManagedObjectKeyField> queryData, ResultSet rs) throws SQLException {
		throw new RuntimeException("setNullKeysInQueryData() not implemented for class " + this.getClass().getName());
	}

	/**
     * This method is currently not supported and should never be called
     * @throws RuntimeException when called
     */
    public void completeObjectFromResultSet(byte[] objRef, ResultSet rs) throws SQLException {
        throw new RuntimeException("completeObjectFromResultSet() not implemented for class " + this.getClass().getName());
    }


    /**
     * This method sets the query parameters in the passed in statement, typically for a create operation.
     * @param statement Statement to set parameters on
     * @param managedObject our ManagedObject containing the objects data
     * @throws IllegalAccessException
     * @throws SQLException
     * @throws IOException
     */

    public void setStatementParametersCreate(PreparedStatement statement, Object managedObject) throws IllegalAccessException, SQLException, IOException {
        RecordFieldMeta [] fields = this.getFields();
        assert (fields != null);
        // Binds every field from position 1, in getFields() order. The insert statement's
        // placeholders must follow that same order.
        for (int p = 0; p < fields.length; p++) {
            JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fields[p];
            assert (fieldMeta != null);
            fieldMeta.setStatementParameter(statement, managedObject, p + 1);
        }
    }


    /**
     * This method sets the query parameters in the passed in statement, typically for a delete operation.
     * It adds the key fields to the parameters. The index of the parameter is for the passed statement.
     * @param statement PreparedStatement
     * @param managedObject ManagedObject
     * @throws IllegalAccessException
     * @throws SQLException
     * @throws IOException
     */
    public void setStatementParametersDelete(PreparedStatement statement, Object managedObject) throws IllegalAccessException, SQLException, IOException {
        RecordKeyMeta keyMeta = getIdentityKey();
		assert (keyMeta != null);
        RecordFieldMeta [] fieldMetas = keyMeta.getFields();
		assert (fieldMetas != null);
		// Only key fields are bound, from position 1, so the delete statement's placeholders must
		// be just the key columns.
		for (int p = 0; p < fieldMetas.length; p++)
		{
			JDBCFieldAccessor fieldMeta = (JDBCFieldAccessor) fieldMetas[p];
			assert (fieldMeta != null);
			fieldMeta.setStatementParameter(statement, managedObject, p + 1);
		}
    }

	// Takes the type's table lock, which adapter startup created, in the mode given
	public void lockTable(LockMode lockMode) {
		TableLock.lockTable(getTypeName(), lockMode);
	}

}
