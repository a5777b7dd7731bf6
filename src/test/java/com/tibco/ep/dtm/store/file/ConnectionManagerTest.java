/*
 * Exercises how ConnectionManager hands out Derby connections for the store the class activates
 * once as "connections" version "1". The class rule starts an engine before the BeforeClass
 * activation, and AfterClass deactivates that version. Each test asks for connections by the
 * settings id "connections:1", inside transactions run by Platform.inTransaction. The tests cover
 * reuse within one transaction, reuse of an idle connection by a later transaction, the isolation
 * level taken from the transaction, the limit on pooled idle connections, and the refusals outside
 * a transaction or before an adapter has started.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.load;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.Transaction;
import com.kabira.platform.switchconfig.Version;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 10: one connection per transaction and store, pooled when idle. */
public class ConnectionManagerTest {

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("connections");

    /**
     * Kept so that stop can deactivate the version that start activated.
     */
    private static Version version;
    /**
     * The database folder, reused by the third test to load a second, unstarted configuration over
     * the same database.
     */
    private static String db;

    @BeforeClass
    public static void start() throws Exception {
        // database empties any folder left by an earlier run, so the store starts with no tables.
        db = database("connections");
        version = activate("connections", "1", derbyStore(db, "", type(Item.class, "")));
    }

    @AfterClass
    public static void stop() {
        version.deactivate();
    }

    /**
     * The settings id is the configuration's name and version joined by a colon. Outside a
     * transaction this call throws, as the third test checks.
     */
    private static Connection connection() {
        return ConnectionManager.getConnection("connections:1");
    }

    @Test
    public void oneConnectionPerTransactionPooledWhenIdleWithTheTransactionsIsolation() throws Exception {
        // With default transaction properties, both calls return the same object, with
        // serializable isolation and autocommit off.
        Connection first = inTransaction(() -> {
            Connection connection = connection();
            assertSame(connection, connection());
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
            assertTrue(!connection.getAutoCommit());
            return connection;
        });
        // READ_COMMITTED_SNAPSHOT corresponds to JDBC TRANSACTION_READ_COMMITTED. The connection
        // pooled after the first transaction is handed out again, with its isolation changed to
        // match.
        Transaction.Properties readCommitted = new Transaction.Properties();
        readCommitted.setIsolationLevel(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT);
        // The list carries the connection out of the Runnable overload, which returns nothing.
        List<Connection> second = new ArrayList<>();
        inTransaction(readCommitted, () -> second.add(connection()));
        assertSame(first, second.get(0));
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, first.getTransactionIsolation());

        // Closing the pooled connection makes it invalid, so the next transaction must get a new,
        // valid connection instead of this one.
        first.close();
        Connection third = inTransaction(ConnectionManagerTest::connection);
        assertNotSame("an invalid idle connection is dropped", first, third);
        assertTrue(third.isValid(2));
    }

    @Test
    public void closesAReleasedConnectionWhenIdleOnesExceedBothActiveOnesAndFive() throws Exception {
        // A separate configuration and database, so this pool starts empty and idle connections
        // from the other tests do not count.
        Version threshold = activate("threshold", "1", derbyStore(database("threshold"), "", type(Item.class, "")));
        List<Connection> held = new ArrayList<>();
        // Seven transactions, each begun inside the one before, hold seven distinct connections at
        // once. They end from the innermost outward, so the outermost connection is released last.
        // By then the other six have been pooled and left open, and none is active, so only that
        // last one is expected to be closed.
        nest(7, held);
        assertEquals(7, held.stream().distinct().count());
        // held lists the outermost transaction's connection first, because each level adds its
        // connection before nesting.
        assertEquals(List.of(true, false, false, false, false, false, false), held.stream().map(connection -> {
            try {
                return connection.isClosed();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toList());
        // Deactivated here because the class's AfterClass only deactivates the "connections"
        // version.
        threshold.deactivate();
    }

    /** Holds a connection in each of depth transactions at once, each begun inside the one before. */
    private static void nest(int depth, List<Connection> held) {
        // Depth 0 stops without opening a transaction. Recursing from inside the lambda keeps
        // every outer transaction open while the inner ones run.
        if (depth > 0) {
            inTransaction(() -> {
                held.add(ConnectionManager.getConnection("threshold:1"));
                nest(depth - 1, held);
            });
        }
    }

    @Test
    public void refusesOutsideATransactionAndForAnAdapterNotStarted() throws Exception {
        // Called with no transaction at all; the exact message is part of the check.
        SecondaryStoreException outside = assertThrows(SecondaryStoreException.class, ConnectionManagerTest::connection);
        assertEquals("Not currently in active transaction, no connections available", outside.getMessage());
        // Loaded but not activated, so its adapter stays INITIAL and getConnection refuses it even
        // inside a transaction.
        load("not-started", "1", derbyStore(db, "", type(Item.class, "")));
        SecondaryStoreException notStarted = assertThrows(SecondaryStoreException.class,
                () -> inTransaction(() -> ConnectionManager.getConnection("not-started:1")));
        assertEquals("PersistenceAdapter is in INITIAL , no connections available", notStarted.getMessage());
    }
}
