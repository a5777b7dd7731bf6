/*
 * Checks adapter lifecycles driven by configuration versions. Activating version 2 of a name
 * deactivates version 1, shuts its adapter down and removes it from PersistenceAdapterManager,
 * while a new adapter starts over the same database. Deactivating then shuts that one down. The
 * second test drives a loaded-only adapter by hand through INITIAL, STARTED and SHUT_DOWN, with
 * the error for each call made in the wrong state. It then shows that a database path which cannot
 * be created leaves the adapter in ERROR.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.byKey;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.load;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Version;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 11: deactivating or replacing a version shuts its adapter down; DerbyAdapter's states. */
public class LifecycleTest {

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("lifecycle");

    @Test
    public void replaceShutsTheOldAdapterDownAndStartsTheNewOneAndDeactivateShutsItDown() throws Exception {
        // Both versions use the same settings text, so version 2 opens the database that version 1
        // wrote.
        String store = derbyStore(database("replace"), "", type(Item.class, ""));
        Version first = activate("replace", "1", store);
        PersistenceAdapter firstAdapter = PersistenceAdapterManager.getAdapter("replace:1");
        // Written under version 1 and read back under version 2 below, showing that the row
        // survives the replacement.
        inTransaction(() -> ManagedObject.created(new Item(1, "one", 1)));

        // Activating version 2 of the same name leaves version 1 in the Inactive state.
        Version second = activate("replace", "2", store);
        assertEquals(Version.State.Inactive, first.state);
        assertEquals(AdapterState.SHUT_DOWN, firstAdapter.getAdapterState());
        assertNull(PersistenceAdapterManager.getAdapter("replace:1"));
        PersistenceAdapter secondAdapter = PersistenceAdapterManager.getAdapter("replace:2");
        assertEquals(AdapterState.STARTED, secondAdapter.getAdapterState());
        assertEquals("one", inTransaction(() -> byKey(Item.class, "ById", "id", 1)).name);

        second.deactivate();
        assertEquals(AdapterState.SHUT_DOWN, secondAdapter.getAdapterState());
        assertNull(PersistenceAdapterManager.getAdapter("replace:2"));
        // Once shut down, the adapter refuses new connections, and the message names its state.
        assertEquals("PersistenceAdapter is in SHUT_DOWN not able to make new connections",
                assertThrows(SecondaryStoreException.class, secondAdapter::makeNewConnection).getMessage());
    }

    @Test
    public void adapterStatesAcrossStartupAndShutdown() throws Exception {
        // Only loaded, so the adapter is registered but left in INITIAL.
        load("states", "1", derbyStore(database("states"), "", type(Item.class, "")));
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter("states:1");
        assertEquals(AdapterState.INITIAL, adapter.getAdapterState());
        assertEquals("PersistenceAdapter is in INITIAL not able to make new connections",
                assertThrows(SecondaryStoreException.class, adapter::makeNewConnection).getMessage());

        // startup runs inside a transaction. A second startup fails with an AssertionError, not a
        // SecondaryStoreException.
        inTransaction(adapter::startup);
        assertEquals(AdapterState.STARTED, adapter.getAdapterState());
        assertEquals("DerbyAdapter can not be started while in state :STARTED",
                assertThrows(AssertionError.class, () -> inTransaction(adapter::startup)).getMessage());

        // shutdown is called here outside any transaction.
        adapter.shutdown();
        assertEquals(AdapterState.SHUT_DOWN, adapter.getAdapterState());

        // A plain file named not-a-folder sits where the database path needs a folder, so the
        // database cannot be created under it and load throws.
        Files.createDirectories(Paths.get("target", "test-dbs"));
        Files.writeString(Paths.get("target", "test-dbs", "not-a-folder"), "");
        assertThrows(SecondaryStoreException.class, () -> load("broken", "1",
                derbyStore("target/test-dbs/not-a-folder/db", "", type(Item.class, ""))));
        // The failed adapter is still registered, in ERROR.
        assertEquals(AdapterState.ERROR, PersistenceAdapterManager.getAdapter("broken:1").getAdapterState());
    }
}
