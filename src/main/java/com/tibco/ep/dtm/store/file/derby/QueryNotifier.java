package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.ObjectNotUniqueError;
import com.kabira.store.KeyField;
import com.kabira.store.Query;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.PersistenceAdapterManager;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.ManagedObjectKeyField;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derby implementation of query.
 * 
 * This code does the following optimizations:
 * 
 * In a query for a Max/Min record, if the query is for a unique key, do a unique query for the matching record.
 * 
 * In a query for a unique key, if the key is already in memory, don't go to the database.
 * 
 * In a query for a unique key, if the key isn't found in memory, load it and refresh the record, and complete the
 * operation.
 * 
 * @param <T> The type of objects to be queried
 */
public class QueryNotifier<T> extends Query<T> {

    private static final Logger LOG = LoggerFactory.getLogger(QueryNotifier.class);

    private final String typeName;
    private final String keyName;
    private final String selectAllSQL;

    /**
     * Both suffixes are built once here and are appended only for MAXIMUM or MINIMUM.
     */
    private final String orderByMaxSQL;
    private final String orderByMinSQL;

	private final String settingsId;

	/**
	 * Constructor
	 * @param meta Meta data for table
	 * @param keyName Key name
     * @param settingsId settingsId identifying configured DB connection
	 */
	public QueryNotifier(RecordMeta meta, String keyName, String settingsId) {
		super(meta.getTypeName(), keyName);
		this.settingsId = settingsId;
		this.typeName = meta.getTypeName();
		LOG.trace("QueryNotifier({}, \"{}\")", meta.getType(), keyName);
		PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
		assert adapter != null : "null adapter for " + settingsId;
		this.keyName = keyName;
		selectAllSQL = adapter.getSQLHelper().generateExtentSQL(meta);
		orderByMaxSQL = createOrderBy(meta, DesiredResult.MAXIMUM);
		orderByMinSQL = createOrderBy(meta, DesiredResult.MINIMUM);
	}

	/**
	 * Handle query notification. For a unique key query nothing is loaded if the matching value is already in memory.
	 * @param queryType Class of objects to query.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 */
	@Override
	public void query(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData) {
		queryForResults(queryType, lockMode, queryData, DesiredResult.ALL);
	}

	/**
	 * Handle query notification. For a unique key query nothing is loaded if the matching value is already in memory.
	 * @param queryType Class of objects to query.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 */
	@Override
	public void queryMaximum(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData) {
		queryForResults(queryType, lockMode, queryData, DesiredResult.MAXIMUM);
	}

	/**
	 * Handle query notification. For a unique key query nothing is loaded if the matching value is already in memory.
	 * @param queryType Class of objects to query.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 */
	@Override
	public void queryMinimum(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData) {
		queryForResults(queryType, lockMode, queryData, DesiredResult.MINIMUM);
	}

	/**
	 * Enumeration of desired results
	 */
	public static enum DesiredResult {
		/**
		 * Get the maximum value
		 */
		MAXIMUM, 
		/**
		 * Get the minimum value
		 */
		MINIMUM, 
		/**
		 * Get all values
		 */
		ALL
	}

	/**
	 * Query the underlying database table.
     * Note that this method makes use of try-with-resources to reduce
     * boilerplate to create, execute, and close the prepared statement
     * and associated resultset.
	 * @param queryType Class of objects to query.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 * @param desiredResult enumeration value
	 */
	private void queryForResults(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData,
			DesiredResult desiredResult) {

		// check that the type is the required type or ManagedObject
		if ((queryType.getName().equals(RecordNotifier.QUERYTABLE_MANAGEDOBJECT_TYPE)) || (typeName.equals(queryType.getName()))) {
			// This is the same type filter as the extent notifier: only this type name or
			// ManagedObject is queried.
			LOG.trace("Query {} called for {}:{}", desiredResult, typeName, keyName);
		} else {
			LOG.trace("Query {} called for {}:{} rejected {}", desiredResult, typeName, keyName, queryType);
			return;
		}
		PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
		assert adapter != null : "null adapter for " + settingsId;
		JDBCRecordMeta meta = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
		assert meta != null;

		// A unique key query touches at most one row, so read mode is enough. Any other filter can
		// load many rows and takes write mode.
		if (meta.isUniqueKeyQuery(keyName, queryData)) {
			meta.lockTable(LockMode.READLOCK);
			handleUniqueKeyQuery(meta, lockMode, queryData, desiredResult);
		} else {
			// this is not a unique key query so need write lock on Derby table
			meta.lockTable(LockMode.WRITELOCK);
			Connection connection = ConnectionManager.getConnection(settingsId);
			assert connection != null;
			String sql = createFilteredQuerySQL(meta, queryData, desiredResult);
			LOG.trace(sql);
			try (final PreparedStatement statement = connection.prepareStatement(sql)) {
				setStatementKeyFields(statement, meta, queryData);
				try (final ResultSet resultSet = statement.executeQuery()) {
					// This gets called by Store API inside a transaction
					meta.buildRecordsFromResultSet(resultSet, lockMode);
				}
			} catch (final SQLException e) {
				// Throw a runtime exception. We don't know
				// what else to do in this case.
				throw new SecondaryStoreException(
						"Exception encountered while trying to query " + desiredResult + " for " + queryType + ":" + keyName, e);
			}
		}
	}

	/**
	 * Handle a unique key query.
     * Note that this method makes use of try-with-resources to reduce
     * boilerplate to create, execute, and close the prepared statement
     * and associated resultset.
	 * @param meta meta data for the queried record.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 * @param desiredResult DesiredResult enumeration value
	 */
	private void handleUniqueKeyQuery(JDBCRecordMeta meta, LockMode lockMode, ArrayList<KeyField> queryData,
			DesiredResult desiredResult) {

		LOG.trace("Query {} unique query for {}:{}", desiredResult, typeName, keyName);

		// No record found, create an empty record
		// This needs retry logic in case of concurrency issues, in particular
		// in read mode there is a non zero probability that
		// two threads see a record is missing and create two
		// separate managed objects. One of the objects has already
		// been given to the application so that is used.

		boolean retry = true;
		// completed marks that the placeholder became the loaded object, so the finally block must
		// keep it.
		boolean completed = false;
		int retryCount = 0;
		byte[] objRef = null;

		// The following converts list of keyfields for the API
		// (only = operators are allowed here)
		// to the List of ManagedObjectKeyField for the meta object
		// where there is no operator
		ArrayList<ManagedObjectKeyField> managedObjectQueryData = new ArrayList<>();
		// Unique key queries carry only EQ fields, so the operator is dropped in the copy.
		for (KeyField keyField : queryData) {
			assert keyField.comparisonOperator == KeyComparisonOperator.EQ;
			managedObjectQueryData.add(new ManagedObjectKeyField(keyField.name, keyField.value));
		}

		// Each pass checks memory first, so after a duplicate-key error the object created by the
		// other thread is found and used.
		while (retry) {
			// Always look in memory in case the object
			// data is already loaded and inserted in memory.
			if (findObject(lockMode, queryData)) {
				LOG.trace("handleUniqueKeyQuery() found existing object");
				return;

			}
			try {
				LOG.trace("handleUniqueKeyQuery create placeholder object");
				// Every pass starts with no placeholder, because the finally block and the
				// null-key branch both clear objRef.
				assert objRef == null;
				// A duplicate-key error here leaves retry true, so the loop goes round again.
				objRef = meta.createObjectFromKeyData(managedObjectQueryData);
				assert !NativeRuntime.isEmpty(objRef);
				// Do this here so that if an exception is thrown in getConnection
				// the retry will create a new object.
				retry = false;
				Connection connection = ConnectionManager.getConnection(settingsId);
				assert connection != null;

				String sql = createFilteredQuerySQL(meta, queryData, desiredResult);
				LOG.trace("handleUniqueKeyQuery {}",sql);

				try (final PreparedStatement statement = connection.prepareStatement(sql)) {
					setStatementKeyFields(statement, meta, queryData);

					try (final ResultSet resultSet = statement.executeQuery()) {
						// If there is no row, completed stays false and the finally block deletes
						// the placeholder. Nothing is left in memory and the loop ends.
						boolean records = resultSet.next();
						if (records) {
							// nulls set in managedObjectQueryData
							if (meta.setNullKeysInQueryData(managedObjectQueryData, resultSet)) {
								// delete the object and then retry
								NativeRuntime.deleteSMObject(objRef);
								// The next pass builds the placeholder from the query data updated
								// with the row's null keys.
								objRef = null;
								retry = true;
							} else {
								// if no keys were null we found the object.
								meta.completeObjectFromResultSet(objRef, resultSet);
								ConnectionManager.createObject(typeName, objRef);
								// so we don't delete it below
								completed = true;
							}
						}
						// The key is unique, so a second row is not expected.
						assert resultSet.next()==false;
					}

				} catch (final SQLException e) {
					// Throw a runtime exception. We don't know
					// what else to do in this case.
					throw new SecondaryStoreException("Exception encountered while trying to query " + desiredResult + " for "
							+ typeName + ":" + keyName, e);
				}
			} catch (ObjectNotUniqueError ex) {
				// another managed object with this key exists, so retry
				LOG.trace("duplicate key exception caught:", ex);
				// The post-increment compares the old count: the first 101 duplicate-key errors
				// retry and the 102nd is rethrown.
				if (retryCount++ > 100)
					throw ex;
			} finally {
				// This runs on every exit, including a rethrown or wrapped error, so an unfinished
				// placeholder never outlives the call.
				if ((objRef != null) && (!completed)) {
					LOG.trace("handleUniqueKeyQuery: Deleting object reference");
					NativeRuntime.deleteSMObject(objRef);
					objRef = null;
				}

			}
		}
	}

	/**
	 * Find the single object that matches.
	 * @param lockMode The lock mode requested for the query operation.
	 * @param queryData Values for the key to be queried.
	 * @return true if found.
	 */

	private boolean findObject(LockMode lockMode, ArrayList<KeyField> queryData) {
		// Search the objects in memory.
		@SuppressWarnings("unchecked")
		KeyManager<ManagedObject> keyManager = new KeyManager<ManagedObject>();

		@SuppressWarnings("unchecked")
		KeyQuery<ManagedObject> keyQuery = keyManager.createKeyQuery(typeName, keyName);

		KeyFieldValueList kfvl = new KeyFieldValueList();
		for (final KeyField keyField : queryData) {
			kfvl.add(keyField.name, keyField.value);
		}

		// This should return the exact object
		keyQuery.defineQuery(kfvl);
		// A non-null result means the object is already in memory and was fetched with lockMode,
		// so nothing is loaded.
		if (keyQuery.getSingleResult(lockMode) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Create order by clause that ensures the expected record is returned.
	 * @param meta record meta data
	 * @param desiredResult enumeration of result to use in SQL.
	 * @return SQL string
	 */
	private String createOrderBy(RecordMeta meta, DesiredResult desiredResult) {

		// For key fields a and b with MAXIMUM this gives "ORDER BY \n\ta DESC,\n\tb DESC\nFETCH
		// FIRST ROW ONLY \n". Only MAXIMUM and MINIMUM are valid here.
		StringBuilder sql = new StringBuilder();
		RecordKeyMeta keyMeta = meta.getKeyByName(keyName);
		RecordFieldMeta[] keyFields = keyMeta.getFields();

		for (int f = 0; f < keyFields.length; f++) {

			RecordFieldMeta keyField = keyFields[f];
			if (f == 0) {
				sql.append("ORDER BY \n");
			}

			sql.append('\t').append(keyField.getAlias());

			switch (desiredResult) {
			case MAXIMUM:
				sql.append(" DESC");
				break;
			case MINIMUM:
				sql.append(" ASC");
				break;
			default:
				assert false : desiredResult;
			}
			if (f < keyFields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}

		// With no key fields the result is only the row limit, with no ORDER BY.
		sql.append("FETCH FIRST ROW ONLY \n");
		return sql.toString();
	}

	/**
	 * Create the SQL string used to execute a query for the particular key.
	 * @param meta record meta data.
	 * @param queryData data to filter results
	 * @param desiredResult enumeration of result to use in SQL.
	 * @return SQL string used for the query
	 */
	private String createFilteredQuerySQL(RecordMeta meta, ArrayList<KeyField> queryData, DesiredResult desiredResult) {

		// With no filter the plain extent SQL is returned, so MAXIMUM and MINIMUM get no ORDER BY
		// or row limit in that case.
		if (queryData.isEmpty()) {

			return selectAllSQL;
		}

		// For x EQ and y GT this appends "WHERE \n\tx = ? \n\tAND y > ? \n". Placeholders follow
		// list order, which setStatementKeyFields relies on when binding.
		StringBuilder sql = new StringBuilder(selectAllSQL);

		boolean isFirst = true;

		for (KeyField keyField : queryData) {
			RecordFieldMeta fieldMeta = meta.getFieldByName(keyField.name);

			if (!isFirst) {
				sql.append("\tAND ");
			} else {
				sql.append("WHERE \n\t");
				isFirst = false;
			}

			sql.append(fieldMeta.getAlias());

			switch (keyField.comparisonOperator) {
			case EQ:
				sql.append(" = ? \n");
				break;
			case GT:
				sql.append(" > ? \n");
				break;
			case GTE:
				sql.append(" >= ? \n");
				break;
			case LT:
				sql.append(" < ? \n");
				break;
			case LTE:
				sql.append(" <= ? \n");
				break;
			case NEQ:
				sql.append(" <> ? \n");
				break;
			default:
				assert false : "Encountered unkown KeyComparisonOperator \"" + keyField.comparisonOperator
						+ "\" for field \"" + keyField.name + "\"";
			}

		}

		// The order suffix goes after the WHERE clause; both prebuilt suffixes start with ORDER
		// BY.
		switch (desiredResult) {
		case MAXIMUM:
			sql.append(orderByMaxSQL);
			break;
		case MINIMUM:
			sql.append(orderByMinSQL);
			break;
		case ALL:
			break;
		default:
			assert false : "createFilteredQuerySQL Encountered unknown DesiredResult:" + desiredResult;
			break;
		}

		return sql.toString();
	}

	/**
	 * 
	 * @param statement the prepared statement being updated
	 * @param meta the meta record data
	 * @param queryData List of KeyField objects
	 * @throws SQLException if statement operation fails
	 */
	private static void setStatementKeyFields(PreparedStatement statement, RecordMeta meta, ArrayList<KeyField> queryData)
			throws SQLException {

		// JDBC parameters are 1-based, so list entry k binds to index k + 1, in the same order the
		// WHERE clause was written.
		for (int k = 0; k < queryData.size(); k++) {
			KeyField keyField = queryData.get(k);
			assert keyField != null;
			assert keyField.value != null;
			assert keyField.name != null;
			RecordFieldMeta fieldMeta = meta.getFieldByName(keyField.name);
			assert fieldMeta != null;

			switch (fieldMeta.getFieldType()) {
			case ENUM:
				assert keyField.value.getClass().isAssignableFrom(fieldMeta.getType());
				@SuppressWarnings("rawtypes")
				Enum enumValue = (Enum) keyField.value;
				// Enums are bound by ordinal, so reordering the enum's constants changes which
				// stored rows match.
				statement.setInt(k + 1, enumValue.ordinal());
				break;
			case CHAR_PRIMITIVE:
			case CHARACTER:
				// must treat character like a String
				statement.setString(k + 1, String.valueOf(keyField.value));
				break;
			default:
				statement.setObject(k + 1, keyField.value);
				break;
			}
		}

	}
}
