package com.tibco.ep.dtm.store.file;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.Transaction;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.tibco.ep.dtm.store.file.derby.RecordNotifier;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Mapping from transaction to sql connection. Its maps and idle queues are concurrent,
 * so transactions on different threads may obtain and release connections at once.
 *
 *
 */
public final class ConnectionManager {

    /**
     * <p>
     * This method should be called every time a managed object is created. It is
     * an error to call this method when not inside of an active transaction.
     * </p>
     *
     * @param typeName
     *            , the type name of the created object
     * @param created
     *            , The Managed object that was created
     *
     * @exception SecondaryStoreException
     *                when there is no active transaction
     */
    public static void createObject(String typeName, Object created) {

        // Find tx
        if (!Transaction.isActive()) {
            // we shouldn't reach here
            throw new SecondaryStoreException("Not currently in active transaction, no connections available");
        }
        // The list for this transaction is added only by getConnection, so a connection must
        // already have been obtained in this transaction before a creation is recorded. Otherwise
        // the assert fails, or add throws NullPointerException when assertions are off.
        Transaction.Identifier tid = Transaction.getIdentifier();
        List<CreatedObject> createdList = createdObjects.get(tid);
        assert (createdList != null);
        createdList.add(new CreatedObject(typeName, created));

    }

    /**
     * <p>
     * This method should be called every time a managed object is created. It is
     * an error to call this method when not inside of an active transaction.
     * </p>
     *
     * @param typeName
     *            , the type name for the created
     * @param createdObjectReference
     *            , The Raw Native object that was created
     *
     * @exception SecondaryStoreException
     *                when there is no active transaction
     */
    public static void createObject(String typeName, byte[] createdObjectReference) {
        // Find tx
        if (!Transaction.isActive()) {
            // we shouldn't reach here
            throw new SecondaryStoreException("Not currently in active transaction, no connections available");
        }
        // Same precondition as the other overload: getConnection must already have run in this
        // transaction.
        Transaction.Identifier tid = Transaction.getIdentifier();
        List<CreatedObject> createdList = createdObjects.get(tid);
        assert (createdList != null);
        createdList.add(new CreatedObject(typeName, createdObjectReference));
    }

    /**
     * Returns a connection for this transaction, creating a new connection or
     * returning an idle connection if no connection exists
     *
     * @param settingsId
     */
    public static Connection getConnection(String settingsId) {
        // The manager must have been registered by its constructor under this settings id.
        // Connections are handed out only while the adapter is STARTED.
        ConnectionManager cm = connectionManagers.get(settingsId);
        assert (cm != null);
        assert (cm.adapter != null);
        if (!cm.adapter.getAdapterState().equals(AdapterState.STARTED)) {
            throw new SecondaryStoreException(
                    "PersistenceAdapter is in " + cm.adapter.getAdapterState() + " , no connections available");
        }
        // Find transaction id
        if (!Transaction.isActive()) {
            // we shouldn't reach here
            throw new SecondaryStoreException("Not currently in active transaction, no connections available");
        }
        // Each transaction holds at most one connection per settings id. Later calls in the same
        // transaction return it without resetting its properties.
        Transaction.Identifier tid = Transaction.getIdentifier();
        // See if there is one already set up for this transaction
        SqlConnection connection = cm.activeConnections.get(tid);
        if (connection != null) {
            LOG.trace("Retreived Connection from active Connections pool {}", tid);
            // Already in list
        } else {
            // Not found in first levels of cache, make new or return one from
            // the idle queue

            // Get one from the idle list if there any and it is valid
            connection = getIdleConnection(settingsId);

            // The connection is new only when the idle queue is missing, empty, or held nothing
            // that passed the validity check.
            if (connection == null) {
                // create a new connection
                connection = cm.adapter.makeNewConnection();
                LOG.trace("Created new Connection {}", tid);
            } else {
                LOG.trace("Retreived Connection from idle Connections pool {}", tid);
            }
            // set the autoCommit and isolation properties; a connection that fails them is closed
            try {
                cm.setConnectionProperties(connection);
            } catch (SecondaryStoreException e) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    LOG.warn("Error trying to close connection", sqle);
                }
                throw e;
            }

            // This list is keyed only by transaction and shared by every settings id. It is
            // created only if absent, so a second store joining the transaction reuses the
            // existing list.
            synchronized (createdObjects) {
                if (createdObjects.get(tid) == null) {
                    createdObjects.put(tid, new ArrayList<CreatedObject>());
                }
            }

            // The listener is registered only when a connection is first bound to the transaction.
            // That gives one commit/rollback callback per transaction and settings id.
            cm.activeConnections.put(tid, connection);
            // registers for commit/rollback notifications of this transaction
            new TransactionListener(settingsId);
        }
        return connection;
    }

    /**
     * Returns the next valid idle connection or null if non exists if a
     * returned Connection is invalid, it and any others found will be closed
     *
     * @param settingsId
     */
    private static SqlConnection getIdleConnection(String settingsId) {
        // An idle queue for a settings id exists only after the first connection has been released
        // for it.
        Queue<SqlConnection> idleConQueue = idleConnections.get(settingsId);
        if (idleConQueue == null) {
            return null;
        }

        // Connections that fail isValid (2 second timeout) are closed and dropped. Connections
        // whose check throws are dropped without closing. The loop ends with connection null, so
        // the final return yields null.
        SqlConnection connection = idleConQueue.poll();
        while (connection != null) {
            try {
                if (!connection.isValid(2)) {
                    LOG.warn("Retreived idle connection was invalid");
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        LOG.error("Retreived idle connection was invalid and unable to close", e);
                    }
                } else {
                    return connection;
                }
            } catch (SQLException e) {
                LOG.error("Retreived idle connection was unable to determine if connection was valid", e);
            }
            connection = idleConQueue.poll();
        }

        return connection;
    }

    /**
     * Adapter managers keyed by settings id.
     */
    private static final Map<String, ConnectionManager> connectionManagers = new ConcurrentHashMap<>();
    /**
     * Created objects keyed by transaction and shared across all settings ids.
     */
    private static final Map<Transaction.Identifier, List<CreatedObject>> createdObjects = new ConcurrentHashMap<>();
    /**
     * Idle connections keyed by settings id, which comes from each connection's own getSettingsId.
     */
    private static final Map<String, Queue<SqlConnection>> idleConnections = new ConcurrentHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

    // the list of sql connections to use for each transactionid (on a per
    // thread level)
    private final Map<Transaction.Identifier, SqlConnection> activeConnections = new ConcurrentHashMap<>();
    /**
     * Supplies the state checks and new connections. Its settingsId is this manager's registry
     * key.
     */
    private final JDBCPersistenceAdapter adapter;

    /**
     *
     * Creates a ConnectionManager for the given adapter and registers it under
     * the adapter's settings id.
     *
     * @param adapter
     *            , the adapter whose connections are managed
     */
    public ConnectionManager(JDBCPersistenceAdapter adapter) {
        // Registers this manager under the adapter's id, replacing any earlier manager with the
        // same id.
        this.adapter = adapter;
        ConnectionManager.connectionManagers.put(adapter.settingsId, this);
    }

    /**
     * Clean shutdown resources in an orderly fashion
     *
     */
    public void shutdown() {
        LOG.debug("Shutdown called");
        assert (adapter != null);
        // Shutdown is allowed only in SHUTTING_DOWN. Once the manager is removed at the end, any
        // listener still firing for this id finds no manager.
        if (!adapter.getAdapterState().equals(AdapterState.SHUTTING_DOWN)) {
            throw new SecondaryStoreException(
                    "PersistenceAdapter is in " + adapter.getAdapterState() + " not able to shutdown connections");
        }

        shutdownIdleConnections();
        shutdownActiveConnections();
        connectionManagers.remove(adapter.settingsId);
    }

    /**
     * Returns only a connection already bound to the current transaction and never creates one.
     */
    private Connection getActiveConnection() {
        assert (adapter != null);
        if (!adapter.getAdapterState().equals(AdapterState.STARTED)) {
            throw new SecondaryStoreException(
                    "PersistenceAdapter is in " + adapter.getAdapterState() + " , no connections available");
        }
        // Find transaction id
        if (!Transaction.isActive()) {
            // we shouldn't reach here
            throw new SecondaryStoreException("Not currently in active transaction, no connections available");
        }
        Transaction.Identifier tid = Transaction.getIdentifier();
        // See if there is one already set up for this transaction
        Connection connection = activeConnections.get(tid);

        if (connection != null) {
            LOG.trace("getActiveConnection retreived Connection from active Connections pool {}", tid);
            // Already in list
            return connection;
        } else {
            throw new SecondaryStoreException("No connection exists in the current Transaction:" + tid);
        }
    }

    /**
     * Gets the listOfCreated Objects that have occured in a the current active
     * transaction
     */
    private static List<CreatedObject> getCreatedObjects() {
        // Assumes an active transaction that has already called getConnection, which created the
        // list.
        Transaction.Identifier tid = Transaction.getIdentifier();
        List<CreatedObject> createdList = createdObjects.get(tid);
        assert (createdList != null);
        return createdList;
    }

    /**
     * Puts the connection into either the idle pool or closes it when the
     * number of idle connections reached a given threshold associated w/ this
     * transaction
     *
     */
    private void releaseConnection() {
        // Called from the commit and rollback callbacks, so the current transaction identifier is
        // the one being ended.
        Transaction.Identifier tid = Transaction.getIdentifier();
        LOG.trace("releaseConnection called for {}", tid);
        SqlConnection connection = activeConnections.remove(tid);
        LOG.trace("Connection removed from available Connections pool {}", tid);
        if (connection != null) {
            // if adding one could potentially cause too many idles then close
            // it instead
            String settingsId = connection.getSettingsId();
            Queue<SqlConnection> idleConQueue = idleConnections.computeIfAbsent(settingsId,
                    id -> new ConcurrentLinkedQueue<>());
            // A connection is closed only when the idle count exceeds both the remaining active
            // count and 5. For example, 6 idle and 3 active closes it, while 6 idle and 8 active
            // queues it, growing the queue to 7.
            if ((idleConQueue.size() > activeConnections.size()) && (idleConQueue.size() > 5)) {
                try {
                    connection.close();
                    LOG.trace("Connection closed instead of returning to idle {} Connections pool {}", settingsId, tid);
                } catch (SQLException e) {
                    LOG.warn("Error trying to close idle connection", e);
                }
            } else {
                idleConQueue.add(connection);
                LOG.trace("Connection added to idle {} Connections pool {}", settingsId, tid);
            }
        }
        // The created list is dropped even when no connection was bound to this transaction.
        createdObjects.remove(tid);
    }

    /**
     * Rolls back and closes the connection of the current transaction, if any, instead of
     * returning it to the idle queue.
     */
    private void discardConnection() {
        SqlConnection connection = activeConnections.remove(Transaction.getIdentifier());
        if (connection != null) {
            try (connection) {
                connection.rollback();
            } catch (SQLException sqle) {
                LOG.error("Error rolling back and closing connection", sqle);
            }
        }
    }

    /**
     * Sets the connections isolation level and autocommit mode based on the
     * current state of the persistence adapter.
     *
     * @param connection
     */
    private void setConnectionProperties(Connection connection) {
        if (!adapter.getAdapterState().equals(AdapterState.STARTED)) {
            throw new SecondaryStoreException(
                    "PersistenceAdapter is in " + adapter.getAdapterState() + " , unable to set connection properties");
        }
        assert (connection != null);
        // Set the isolation level
        final Transaction.IsolationLevel isoLevel = Transaction.getActiveTransactionProperties().getIsolationLevel();
        try {
            switch (isoLevel) {
                case READ_COMMITTED_SNAPSHOT:
                    // sets to read committed
                    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    break;
                case SERIALIZABLE:
                    // sets to serializable
                    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                    break;
                default:
                    assert (false) : "Unsupported Transaction Isolation level encountered " + isoLevel;
            }
        } catch (SQLException e) {
            throw new SecondaryStoreException(
                    "Unable to change Connection TransactionIsolation Level " + isoLevel + " " + e.getMessage(), e);
        }

        // Default to auto commit off
        try {
            // With autocommit off, the SQL work ends only through the commit or rollback issued by
            // TransactionListener.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new SecondaryStoreException("Unable to change autocommit mode", e);
        }

    }

    /**
     * WARNING: unpinned Should only be called at shutdown, it checks all
     * control structures for existing connections and rolls back any found,
     * closing the connection Ensures rollback occurs for any outstanding
     * transactions that were not formally ended.
     */
    private void shutdownActiveConnections() {
        int connectionsSize = activeConnections.size();
        if (connectionsSize > 0) {
            LOG.error(
                    "Active Transactions {} found while trying to shutdown, manually rolling them back and closing them:",
                    connectionsSize);
            for (Map.Entry<Transaction.Identifier, SqlConnection> entry : activeConnections.entrySet()) {
                final Transaction.Identifier key = entry.getKey();
                // Try-with-resources closes the connection after the rollback, even when the
                // rollback throws.
                try (Connection connection = entry.getValue()) {
                    LOG.error("Shutdown rolling back transaction: \"{}\"", key);
                    connection.rollback();
                } catch (SQLException sqle) {
                    LOG.error("Error rolling back active trasaction \"" + key + "\" during shutdown", sqle);
                }
            }
            activeConnections.clear();
        }
    }

    /**
     * WARNING: unpinned Closes connections in the idle queue
     */
    private void shutdownIdleConnections() {
        // Only this adapter's queue is drained. The emptied queue stays in the map.
        Queue<SqlConnection> idleConQueue = idleConnections.get(adapter.settingsId);
        if (idleConQueue == null) {
            return;
        }
        LOG.info("Shutdown closing {} idle connections", idleConQueue.size());
        Connection connection = idleConQueue.poll();
        while (connection != null) {
            try {
                connection.close();
            } catch (SQLException sqle) {
                LOG.error("Error closing idle connection during shutdown", sqle);
            }
            connection = idleConQueue.poll();
        }

    }

    /**
     * Data structure to hold onto created objects.
     *
     *
     */
    private static class CreatedObject {
        /**
         * Exactly one of object and objectReference is non-null. onPrepare relies on this to pick
         * the notifier call.
         */
        CreatedObject(String typeName, Object object) {
            this.typeName = typeName;
            this.object = object;
            this.objectReference = null;
        }

        CreatedObject(String typeName, byte[] objectReference) {
            this.typeName = typeName;
            this.object = null;
            this.objectReference = objectReference;
        }

        final String typeName;
        final Object object;
        final byte[] objectReference;
    }

    /**
     * Ends the SQL transaction of one settings id's connection when the platform transaction
     * prepares, commits or rolls back.
     */
    private static class TransactionListener extends TransactionNotifier {

        private final String settingsId;

        protected TransactionListener(String settingsId) {
            this.settingsId = settingsId;
        }

        @Override
        public void onCommit() {
            Transaction.Identifier transid = Transaction.getIdentifier();
            ConnectionManager connectionManager = ConnectionManager.connectionManagers.get(settingsId);
            assert (connectionManager != null) : "Null connection manager for " + settingsId;

            LOG.trace("onCommit() {}", transid);
            try {
                // A commit failure is logged and not rethrown. The connection is rolled back and
                // closed, so no later transaction commits its work.
                Connection connection = connectionManager.getActiveConnection();
                assert (connection != null);
                connection.commit();
            } catch (SecondaryStoreException | SQLException sqle) {
                sqle.printStackTrace();
                LOG.error("Unable to commit transaction : " + transid + " because of exception", sqle);
                connectionManager.discardConnection();
            }
            connectionManager.releaseConnection();
        }

        @Override
        public void onPrepare() {
            // Called prior to commit
            // Only update notifiers if there are any that were created or
            // updated in this transaction

            List<ConnectionManager.CreatedObject> transactionCreatedObjects = ConnectionManager.getCreatedObjects();
            // The list is shared by all listeners of this transaction. Clearing it afterwards
            // means only the first listener to prepare sends the notifications.
            for (ConnectionManager.CreatedObject createdObject : transactionCreatedObjects) {
                RecordNotifier<Object> recordNotifier = RecordNotifier.getNotifier(createdObject.typeName);
                // the following if check verifies that the object still
                // exists when commit is called
                if (createdObject.object != null) {
                    // Objects created and then deleted in the same transaction are empty by now
                    // and are not notified.
                    if (!ManagedObject.isEmpty(createdObject.object)) {
                        recordNotifier.modified(createdObject.object);
                    }
                } else {
                    assert (createdObject.objectReference != null);
                    if (!NativeRuntime.isEmpty(createdObject.objectReference)) {
                        recordNotifier.modifiedWithObjectReference(createdObject.objectReference);
                    }
                }
            }
            transactionCreatedObjects.clear();

        }

        @Override
        public void onRollback() {
            ConnectionManager connectionManager = ConnectionManager.connectionManagers.get(settingsId);
            assert (connectionManager != null) : "Null connection manager for " + settingsId;

            Transaction.Identifier transid = Transaction.getIdentifier();
            LOG.trace("onRollback({})", transid);

            try {
                // A rollback failure is logged, and the connection is closed instead of returning
                // to the idle queue.
                Connection connection = connectionManager.getActiveConnection();
                assert (connection != null);
                connection.rollback();
            } catch (SecondaryStoreException | SQLException sqle) {
                LOG.error("Unable to rollback transaction : " + transid + " because of exception", sqle);
                connectionManager.discardConnection();
            }
            connectionManager.releaseConnection();
        }

    }

}
