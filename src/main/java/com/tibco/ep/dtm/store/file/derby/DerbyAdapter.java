/*
 * Adapts the file store to an embedded Derby database: it derives connect, create and shutdown
 * URLs from the configured database name, checks existing tables against the record metadata,
 * creates or rebuilds tables, and moves the adapter through its lifecycle states. The verification
 * methods fill storageTasks with a CREATE or PURGE task for each record, and prepareStorage reads
 * only PURGE from it. A table is therefore dropped and rebuilt only when verifyStorage ran earlier
 * and found a mismatch under the PURGE policy. startup walks every persisted record to prepare its
 * table, build notifiers, register a table lock and add the type to the cache. shutdown closes
 * connections, disables that cache and asks Derby to stop.
 */
package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.CacheManager;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.Extent;
import com.kabira.store.Query;
import com.kabira.store.Record;
import com.tibco.ep.dtm.configuration.store.file.ConfigurationValidator;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileAdapterSettings;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.store.file.AdapterState;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.JDBCPersistenceAdapter;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.PersistenceAdapterManager;
import com.tibco.ep.dtm.store.file.SQLHelper;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.SqlConnection;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMetaFactory;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerbyAdapter extends JDBCPersistenceAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(DerbyAdapter.class);
    private static final String DATABASE_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String URL_PROTOCAL = "jdbc:derby:";
    /**
     * Per-record task recorded during verification, keyed through RecordMeta's equals and
     * hashCode. CREATE is stored for a missing table, but prepareStorage checks existence itself,
     * so only a PURGE entry changes its behaviour.
     */
    private final Map<RecordMeta, StorageTask> storageTasks = new HashMap<>();
    private final DerbySQLHelper sqlHelper;
    private final String connectURL;
    private final String createURL;
    private final String shutdownURL;
    private final ConnectionManager connectionManager;
    private final String cacheName;
    /**
     * Holds user and password only when a user is configured; it is passed on every DriverManager
     * call and compared in isCompatibleAdapter.
     */
    private final Properties connectionProperties = new Properties();

    public DerbyAdapter(final JDBCFileStoreSettings storeSettings) throws ConfigurationException {
        this(storeSettings, new MetaContainer(storeSettings, new JDBCRecordMetaFactory()));
    }

    protected DerbyAdapter(final JDBCFileStoreSettings storeSettings, final MetaContainer metacontainer)
            throws ConfigurationException {
        super(storeSettings, metacontainer);
        connectionManager = new ConnectionManager(this);
        sqlHelper = new DerbySQLHelper(this);
        // The shared prefix is taken before create=true is appended, so shutdown and connect URLs
        // lack it; for a database name orders this gives jdbc:derby:orders,
        // jdbc:derby:orders;shutdown=true and jdbc:derby:orders;create=true.
        StringBuilder conBuffer = new StringBuilder(URL_PROTOCAL);
        final JDBCFileAdapterSettings adapterSettings = storeSettings.getJDBCFileAdapterSettings();
        conBuffer.append(adapterSettings.getDbName());
        shutdownURL = conBuffer.toString() + ";shutdown=true";
        connectURL = conBuffer.toString();
        conBuffer.append(";create=true");
        createURL = conBuffer.toString();

        // An empty user means no credentials are sent and the password is ignored; getUser must
        // not return null here.
        if (!adapterSettings.getUser().isEmpty()) {
            connectionProperties.put("user", adapterSettings.getUser());
            connectionProperties.put("password", adapterSettings.getPassword());
        }
        // Validation runs after the URLs are built; a ConfigurationException here aborts
        // construction.
        ConfigurationValidator.validateJDBCFileAdapterSettings(adapterSettings);
        // The cache is named by the inherited settingsId, so startup and shutdown address the same
        // cache.
        cacheName = settingsId;

    }

    @Override
    public <T> Extent<T> createExtentNotifer(final RecordMeta meta) {
        LOG.trace("createExtentNotifer for type:{}", meta.getTypeName());

        // startup discards the returned notifier, calling this only for the construction it
        // performs.
        return new ExtentNotifier<T>(meta, settingsId);
    }

    @Override
    public <T> Query<T> createQueryNotifier(final RecordMeta meta, final String keyName) {
        LOG.trace("createQueryNotifier for type:{} keyName:{}", meta.getTypeName(), keyName);
        return new QueryNotifier<T>(meta, keyName, settingsId);
    }

    @Override
    public <T> Record<T> createRecordNotifier(final RecordMeta meta) {
        LOG.trace("createRecordNotifier for type:{}", meta.getTypeName());
        return new RecordNotifier<T>(meta, settingsId);
    }

    /**
     * Check to see if the table exists and create it if not.
     * @param meta
     *            to create underline stroage
     */
    @Override
    public void prepareStorage(final RecordMeta meta) {
        assert meta != null : "RecordMeta is null";

        LOG.trace("prepareStorage for type:{}", meta.getTypeName());
        // The connection comes from the static ConnectionManager lookup keyed by settingsId, not
        // from this instance's connectionManager field.
        final Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;
        try (final Statement statement = connection.createStatement()) {
            final DatabaseMetaData dbMeta = connection.getMetaData();
            // Any row returned means a table with the record's alias exists.
            try (final ResultSet resultSet = dbMeta.getTables(null, null, meta.getAlias(), null)) {
                /* Check existence of destination table */
                if (!resultSet.next()) {
                    /* Table doesn't exist so make it */
                    for (final String batch : sqlHelper.generateCreateTableStatements(meta)) {
                        LOG.info(batch);
                        statement.addBatch(batch);
                    }
                    // The table and index statements from the helper run as one batch.
                    statement.executeBatch();
                } else {
                    /* Table exists so drop and recreate it if verifyStorage found its shape changed under PURGE */
                    if (StorageTask.PURGE.equals(storageTasks.get(meta))) {
                        // The drop runs immediately, before the create batch is assembled, so the
                        // rebuilt table takes the current record shape.
                        final String dropTable = sqlHelper.generateDropTable(meta);
                        LOG.debug(dropTable);
                        statement.executeUpdate(dropTable);
                        for (final String batch : sqlHelper.generateCreateTableStatements(meta)) {
                            LOG.debug(batch);
                            statement.addBatch(batch);
                        }
                        statement.executeBatch();
                    }
                }
            }
        } catch (final SQLException sqle) {
            LOG.error("Error trying to create table and indexes", sqle);
            // SQLException is turned into the unchecked SecondaryStoreException, so callers such
            // as startup see it without a throws clause.
            throw new SecondaryStoreException("Error trying to create table and indexes", sqle);

        }
    }

    /**
     * Shuts down the connections, the cache and the Derby database.
     */
    @Override
    public void shutdown() {
        LOG.trace("shutdown() for " + shutdownURL);
        // Repeated calls return at once; a call in the ERROR state still proceeds.
        if (state.equals(AdapterState.SHUTTING_DOWN) || state.equals(AdapterState.SHUT_DOWN)) {
            return;
        }
        state = AdapterState.SHUTTING_DOWN;
        // Connections are closed and the cache disabled before Derby is told to shut down.
        connectionManager.shutdown();
        CacheManager.getOrCreateCache(cacheName).disable();
        // Derby reports a successful shutdown by throwing an SQLException
        try {
            LOG.trace("shutdown attempted for " + shutdownURL);
            // If this returns normally, no exception is inspected and the state moves from
            // SHUTTING_DOWN to SHUT_DOWN below.
            DriverManager.getConnection(shutdownURL, connectionProperties);

        } catch (final SQLException sqle) {
            boolean shutdownConfirmed = false;
            // Each case accepts its error code only with a matching SQLState and otherwise falls
            // through to the next check. For example, code 50000 with SQLState 08006 fails the
            // XJ015 test, falls into the 45000 case and is confirmed as a single-database
            // shutdown.
            switch (sqle.getErrorCode()) {
            case 50000:
                if ("XJ015".equals(sqle.getSQLState())) {
                    LOG.info("Derby succesfully shutdown all databases");
                    shutdownConfirmed = true;
                    break;
                }
                //$FALL-THROUGH$
            case 45000:
                if ("08006".equals(sqle.getSQLState())) {
                    LOG.info("Derby succesfully shutdown single database");
                    shutdownConfirmed = true;
                    break;
                }
                //$FALL-THROUGH$
            case 40000:
                if ("XJ004".equals(sqle.getSQLState())) {
                    LOG.info("Derby database already shutdown");
                    shutdownConfirmed = true;
                }
                break;
            default:
                break;
            }
            // Any other code and state combination sets ERROR, which keeps the final step from
            // marking the adapter SHUT_DOWN.
            if (!shutdownConfirmed) {
                LOG.error("Unknown error while attempting to shutdown database ErrorCode:" + sqle.getErrorCode()
                        + " SQLState:" + sqle.getSQLState() + " shutdownURL:" + shutdownURL, sqle);
                state = AdapterState.ERROR;
            }
        }
        /* If no error set state and return */
        if (state == AdapterState.SHUTTING_DOWN) {
            state = AdapterState.SHUT_DOWN;
        }
        return;
    }

    /**
     * Allows the adapter to restart
     */
    @Override
    public void startup() {
        LOG.trace("startup()");
        // A first start only loads the driver class; a restart after shutdown also instantiates
        // the driver before setting STARTED.
        switch (state) {
        case INITIAL:
            try {
                Class.forName(DATABASE_DRIVER);
            } catch (final ClassNotFoundException cnfe) {
                state = AdapterState.ERROR;
                throw new SecondaryStoreException("Unable to load embedded driver class:" + DATABASE_DRIVER, cnfe);
            }
            state = AdapterState.STARTED;
            break;
        case SHUT_DOWN:
            try {
                Class.forName(DATABASE_DRIVER).newInstance();
            } catch (final ClassNotFoundException | InstantiationException | IllegalAccessException cnfe) {
                state = AdapterState.ERROR;
                throw new SecondaryStoreException("Unable to reload embedded driver class:" + DATABASE_DRIVER, cnfe);
            }
            state = AdapterState.STARTED;
            break;
        // Other states trip this assert only when assertions are enabled; otherwise startup
        // continues to the cache setup without changing state.
        default:
            assert false : "DerbyAdapter can not be started while in state :" + state;
            break;
        }
        // The state is already STARTED here, so an exception from prepareStorage below leaves the
        // adapter STARTED with the cache not enabled.
        CacheManager.Cache cache = CacheManager.getOrCreateCache(cacheName);
        cache.setSizeBytes(0);
        // Non-persisted records are skipped entirely: no table, notifier, lock or cache type is
        // set up for them.
        for (final RecordMeta meta : metaContainer.getRecordMetas()) {
            if (!meta.isPersisted()) {
                continue;
            }
            prepareStorage(meta);
            if (meta.getBuildExtentNotifier()) {
                createExtentNotifer(meta);
            }
            // A record notifier is built only when the array is non-null and non-empty.
            if ((meta.getBuildRecordNotifers() != null) && (meta.getBuildRecordNotifers().length > 0)) {
                createRecordNotifier(meta);
            }
            if (meta.getBuildQueryNotifiers()) {
                // One query notifier is built per key, skipping keys marked ignored.
                for (final String keyName : meta.getKeyNames()) {
                    final RecordKeyMeta keyMeta = meta.getKeyByName(keyName);
                    assert keyMeta != null;
                    if (keyMeta.isIgnored()) {
                        continue;
                    }
                    createQueryNotifier(meta, keyName);
                }
            }
            TableLock.createTableLock(meta.getTypeName());
            cache.addType(meta.getTypeName());
        }
        // The cache is enabled only after every persisted type has been added.
        cache.enable();
        LOG.info("Adapter Started for settingsId " + settingsId);
    }

    /**
     * Check store shape against underlying object class
     *
     * @throws ConfigurationException
     */
    @Override
    public void verifyStorage() throws ConfigurationException {
        Connection connection = null;

        // Reuses a connection from another active adapter pointing at the same database; that
        // adapter's makeNewConnection throws unless it is STARTED.
        for (PersistenceAdapter adapter : PersistenceAdapterManager.getActiveAdapters()) {
            if (adapter != this && isCompatibleAdapter(adapter)) {
                connection = adapter.makeNewConnection();
                break;
            }
        }
        if (connection == null) {
            // With no compatible adapter, the create URL is used, so the database is created if it
            // does not exist yet.
            connection = createFirstConnection();
        }
        try {
            final DatabaseMetaData databaseMetaData = connection.getMetaData();
            // Only persisted records are checked; an SQLException becomes a checked
            // ConfigurationException.
            for (final RecordMeta record : metaContainer.getRecordMetas()) {
                if (record.isPersisted()) {
                    verifyStorage(databaseMetaData, record);
                }
            }
        } catch (final SQLException e) {
            throw new ConfigurationException("Unable to verify storage:" + e.getMessage(), e);
        }
    }

    /**
     * This checks the shape of the underlying table against what should be
     * stored in it
     *
     * @param recordMeta
     *            MetaType of underlying object
     * @throws ConfigurationException
     *             if there is a mismatch and the configuration policy is ERROR
     */
    private void verifyStorage(final DatabaseMetaData databaseMetaData, final RecordMeta recordMeta)
            throws SQLException, ConfigurationException {
        LOG.trace("verifyStorage(Class<T> type) type = {}", recordMeta.getTypeName());

        // A missing table records CREATE; an existing one has its columns checked, then its keys.
        // Under the ERROR policy the first mismatch throws and stops verification.
        try (ResultSet resultSet = databaseMetaData.getTables(null, null, recordMeta.getAlias(), null)) {
            if (!resultSet.next()) {
                storageTasks.put(recordMeta, StorageTask.CREATE);
            } else {
                verifyStorageFields(databaseMetaData, recordMeta);
                verifyKeysAndIndexes(databaseMetaData, recordMeta);

            }
        }
        return;
    }

    /**
     * This verifies all of the keys and index on the table and makes sure they
     * match what's in the metaContainer
     *
     * @throws ConfigurationException,
     *             SQLException
     */
    private void verifyKeysAndIndexes(final DatabaseMetaData databaseMetaData, final RecordMeta recordMeta)
            throws SQLException, ConfigurationException {
        final RecordKeyMeta identityKey = recordMeta.getIdentityKey();
        assert identityKey != null : "VerifyKeysAndIndexes called before identity key has been set";

        try (ResultSet resultSet = databaseMetaData.getPrimaryKeys(null, null, recordMeta.getAlias())) {
            // Only the identity key is compared here; other indexes are not checked.
            verifyIdentityKey(databaseMetaData, recordMeta);
        }
    }

    /**
     * This verifies the identity key matches what's in the meta data container
     *
     * @throws SQLException,
     *             ConfigurationException
     */
    private void verifyIdentityKey(final DatabaseMetaData databaseMetaData, final RecordMeta recordMeta)
            throws SQLException, ConfigurationException {
        final RecordKeyMeta identityKey = recordMeta.getIdentityKey();
        assert identityKey != null : "verifyIdentityKey called before identity key has been set";
        final RecordFieldMeta[] keyFields = identityKey.getFields();
        final List<String> keyFieldNames = new ArrayList<>();
        for (final RecordFieldMeta keyField : keyFields) {
            keyFieldNames.add(keyField.getAlias());
        }
        // The aliases are sorted because JDBC getPrimaryKeys returns rows ordered by COLUMN_NAME.
        // For key fields ID and ACCOUNT, the sorted array is ACCOUNT, ID, matching the row order
        // positionally.
        String[] sortedKeyFieldNames = keyFieldNames.toArray(new String[keyFieldNames.size()]);
        Arrays.sort(sortedKeyFieldNames);
        int fieldIndex = 0;

        try (ResultSet resultSet = databaseMetaData.getPrimaryKeys(null, null, recordMeta.getAlias())) {
            // Each row's PK_NAME must equal the identity key alias, and its COLUMN_NAME must equal
            // the sorted alias at the same position.
            while (fieldIndex < keyFields.length && resultSet.next()) {
                String keyAlias = resultSet.getString("PK_NAME");
                if (!identityKey.getAlias().equals(keyAlias)) {
                    implementShapeChange(recordMeta, "Object shape mismatch, "
                            + "Identity key alias change expected " + identityKey.getAlias() + " but found " + keyAlias
                            + " for \"" + recordMeta.getTypeName() + "\"");
                }
                String fieldAlias = resultSet.getString("COLUMN_NAME");
                if (!sortedKeyFieldNames[fieldIndex].equals(fieldAlias)) {
                    implementShapeChange(recordMeta,
                            "Object shape mismatch, " + "Identity key field changed expected "
                                    + sortedKeyFieldNames[fieldIndex] + " but found " + fieldAlias + " for \""
                                    + recordMeta.getTypeName() + "\"");
                }
                fieldIndex++;
            }
            // The next call here consumes one further row if present. Otherwise a key with two
            // fields against a one-column primary key ends the loop at index 1, and since 1 is
            // less than 2 it is reported as a mismatch.
            if (resultSet.next()) {
                implementShapeChange(recordMeta, "Object shape mismatch, "
                        + "more fields in store than in Identity key for \"" + recordMeta.getName() + "\"");
            } else {
                if (fieldIndex < keyFields.length) {
                    implementShapeChange(recordMeta, "Object shape mismatch, "
                            + "more fields in Identity key than in store for \"" + recordMeta.getName() + "\"");
                }
            }
        } catch (SQLException sqle) {
            // Only SQLException is wrapped; a ConfigurationException from implementShapeChange
            // passes through unchanged.
            throw new SecondaryStoreException("Unable to verify Identity key for " + recordMeta.getName(), sqle);
        }
    }

    /**
     * This verifies all of the fields in a store.
     *
     * @param databaseMetaData
     *            metadata of the database
     * @param recordMeta
     *            MetaType of underlying object
     * @throws SQLException,
     *             ConfigurationException
     */
    private void verifyStorageFields(final DatabaseMetaData databaseMetaData, final RecordMeta recordMeta)
            throws SQLException, ConfigurationException {
        // The % pattern returns all columns of the table, which JDBC orders by ordinal position,
        // so fields are compared in declaration order.
        try (ResultSet columnMetaDataResultSet = databaseMetaData.getColumns(null, null, recordMeta.getAlias(), "%")) {

            int fieldIndex = 0;
            final RecordFieldMeta[] fields = recordMeta.getFields();

            // loop through the fields till there is no more or they don't match
            while (fieldIndex < fields.length && columnMetaDataResultSet.next()) {
                // The post-increment leaves fieldIndex equal to the number of fields compared.
                // With three fields and four columns, three comparisons run and the extra row
                // below reports more fields in store.
                final RecordFieldMeta fieldMeta = fields[fieldIndex++];
                compareFieldShape(recordMeta, fieldMeta, columnMetaDataResultSet);
            }
            if (columnMetaDataResultSet.next()) {
                implementShapeChange(recordMeta,
                        "Object shape mismatch, " + "more fields in store than in \"" + recordMeta.getTypeName() + "\"");
            } else {
                if (fieldIndex < fields.length) {
                    implementShapeChange(recordMeta,
                            "Object shape mismatch, " + "less fields in store than in \"" + recordMeta.getTypeName() + "\"");
                }
            }
        }
    }

    /**
     * This will compare the shape of a field in the store to the field in the
     * meta data container.
     *
     * @param recordMeta
     *            MetaType of underlying object
     * @param fieldMeta
     *            field to compare
     * @param columnMetaDataResultSet
     *            column metadata positioned at the matching column
     * @throws ConfigurationException,
     */
    private void compareFieldShape(final RecordMeta recordMeta, final RecordFieldMeta fieldMeta,
            final ResultSet columnMetaDataResultSet) throws ConfigurationException, SQLException {

        // The column at this ordinal must carry the field's alias; a reordered or renamed column
        // is a mismatch.
        if (!fieldMeta.getAlias().equals(columnMetaDataResultSet.getString("COLUMN_NAME"))) {
            implementShapeChange(recordMeta,
                    "Object shape mismatch, " + "wrong ordinal postion expected \"" + fieldMeta.getAlias() + "\" found \""
                            + columnMetaDataResultSet.getString("COLUMN_NAME") + "\" for field \"" + fieldMeta.getName()
                            + "\" in \"" + recordMeta.getTypeName() + "\"");
        }
        /*
         * IS_NULLABLE can be 'NO', 'YES', or ''.
         *
         * Anything other than 'NO' is treated as nullable.
         */
        if ("NO".equals(columnMetaDataResultSet.getString("IS_NULLABLE"))) {
            // A NOT NULL column is expected exactly for unique-key fields and for fields whose
            // type is not an object type. A non-key object field on a NOT NULL column is a
            // mismatch, and so is a key or non-object field on a nullable column.
            if (!recordMeta.isUniqueKeyField(fieldMeta) && fieldMeta.getFieldType().isObject()) {
                implementShapeChange(recordMeta,
                        "Object shape mismatch, " + "null is required for field \"" + fieldMeta.getName() + "\" in \""
                                + recordMeta.getTypeName() + "\"");
            }
        } else {
            if (recordMeta.isUniqueKeyField(fieldMeta) || !fieldMeta.getFieldType().isObject()) {
                implementShapeChange(recordMeta,
                        "Object shape mismatch, " + "null is not allowed for field \"" + fieldMeta.getName()
                                + "\" in \"" + recordMeta.getTypeName() + "\"");
            }
        }
        // Type code and size checks are delegated to the helper. Under PURGE every check runs and
        // each mismatch records the same PURGE task.
        if (!sqlHelper.compareSqlType(fieldMeta, columnMetaDataResultSet.getInt("DATA_TYPE"),
                columnMetaDataResultSet.getInt("COLUMN_SIZE"))) {
            implementShapeChange(recordMeta, "Object shape mismatch, " + "\"" + fieldMeta.getName() + "\" in \""
                    + recordMeta.getTypeName() + "\" does not match type or size in store");
        }
    }

    /**
     * This call indicates the shape of the store does not match what the object
     * expects. If the policy is set to ERROR it will throw an exception,
     * otherwise it will just change the storage task to indicate purge
     *
     * @param message
     *            is the message to use in the exception
     * @throws ConfigurationException
     *             This only throws if the policy is set to ERROR
     *
     */
    private void implementShapeChange(final RecordMeta recordMeta, final String message)
            throws ConfigurationException {
        // Under PURGE the message is dropped and only the task is recorded. An unknown policy
        // records nothing when assertions are disabled.
        switch (metaContainer.getShapeChangePolicy()) {
        case ERROR:
            throw new ConfigurationException(message);
        case PURGE:
            storageTasks.put(recordMeta, StorageTask.PURGE);
            break;
        default:
            assert false : "Unknown shapeChangePolicy" + metaContainer.getShapeChangePolicy();
        }
    }

    private boolean isCompatibleAdapter(final PersistenceAdapter adapter) {
        // Compatible means a DerbyAdapter or subclass with the same create URL and equal
        // connection properties. Two adapters on database orders with no user both hold empty
        // properties and match.
        if (adapter == null || !DerbyAdapter.class.isAssignableFrom(adapter.getClass())) {
            return false;
        }
        DerbyAdapter derbyAdapter = (DerbyAdapter) adapter;
        if (createURL.equals(derbyAdapter.createURL) && connectionProperties.equals(derbyAdapter.connectionProperties)) {
            return true;
        }
        return false;
    }

    @Override
    public SqlConnection createFirstConnection() {
        try {
            // Unlike makeNewConnection, this runs in any state and uses the create URL;
            // auto-commit is turned off. A failure moves the adapter to ERROR before throwing.
            final Connection connection = DriverManager.getConnection(createURL, connectionProperties);
            connection.setAutoCommit(false);

            return new SqlConnection(connection, settingsId);
        } catch (final SQLException sqle) {
            state = AdapterState.ERROR;
            throw new SecondaryStoreException(
                    "Unknown error while attempting to Create database ErrorCode:" + sqle.getErrorCode() + " SQLState:"
                            + sqle.getSQLState() + " message:" + sqle.getMessage() + " createUrl:" + createURL,
                    sqle);

        }
    }

    @Override
    public SqlConnection makeNewConnection() {
        // New connections are refused in every state except STARTED.
        if (!state.equals(AdapterState.STARTED)) {
            throw new SecondaryStoreException(
                    "PersistenceAdapter is in " + state + " not able to make new connections");
        }
        try {
            final Connection connection = DriverManager.getConnection(createURL, connectionProperties);
            connection.setAutoCommit(false);
            // The connection is checked with a two-second validity timeout. The
            // SecondaryStoreException thrown here is not an SQLException, so it bypasses the catch
            // below.
            if (!connection.isValid(2)) {
                throw new SecondaryStoreException("Unable to retrive valid connection to :" + connectURL);
            }
            return new SqlConnection(connection, settingsId);
        } catch (final SQLException sqle) {
            throw new SecondaryStoreException("Unable to connect to :" + connectURL, sqle);
        }
    }

    @Override
    public SQLHelper getSQLHelper() {
        return sqlHelper;
    }

    @Override
    public MetaContainer getMetaContainer() {
        return metaContainer;
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
