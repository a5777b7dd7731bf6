/*
 * Checks that, of the engines on node "test-node", only one acts for the file store component.
 * That engine replays already activated configurations into started adapters and passes the role
 * on when it stops. activeEngine reads the ManagedComponentSingleton found by node and component
 * name, and listeners reads every ConfigurationNotifier. The single test starts and stops two
 * engines in turn and checks both after each step.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.startEngine;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

import java.util.List;

import org.junit.Test;

/** Job 12: one engine per node acts on store configurations, and hands the role on when it ends. */
public class EnginesTest {

    /**
     * Uses the node name that Platform.startEngine sets. getActiveEngine is expected to be null
     * once no engine is left.
     */
    private static String activeEngine() {
        return inTransaction(() -> {
            KeyQuery<ManagedComponentSingleton> query = new KeyManager<ManagedComponentSingleton>()
                    .createKeyQuery(ManagedComponentSingleton.class, "ByNodeComponent");
            KeyFieldValueList key = new KeyFieldValueList();
            key.add("nodeName", "test-node");
            key.add("componentName", "com.tibco.ep.dtm.store.file.filestore");
            query.defineQuery(key);
            return query.getSingleResult(LockMode.READLOCK).getActiveEngine();
        });
    }

    /**
     * The order of this extent matters below: the first notifier listed is expected to belong to
     * the active engine.
     */
    private static List<ConfigurationNotifier> listeners() {
        return inTransaction(() -> ManagedObject.extent(ConfigurationNotifier.class));
    }

    @Test
    public void firstEngineActsAndReplaysThenHandsOverAndTheRoleIsClearedWhenNoneIsLeft() throws Exception {
        // Activated before any engine has started, so no adapter exists yet for "engines:1".
        activate("engines", "1", derbyStore(database("engines"), "", type(Item.class, "")));
        assertNull(PersistenceAdapterManager.getAdapter("engines:1"));

        // The first engine takes the role and builds a started adapter for the configuration that
        // was already active.
        Notifier first = startEngine("first");
        assertEquals("first", activeEngine());
        PersistenceAdapter replayed = PersistenceAdapterManager.getAdapter("engines:1");
        assertEquals(AdapterState.STARTED, replayed.getAdapterState());

        // The second engine adds a notifier but does not take over: two notifiers exist and only
        // the first is active.
        Notifier second = startEngine("second");
        assertEquals("first", activeEngine());
        assertEquals(List.of(true, false), listeners().stream().map(ConfigurationNotifier::isActiveListener).toList());

        // Stopping the first engine shuts its adapter down. The second engine then builds a new
        // adapter for the same settings id, and the one remaining notifier becomes active.
        Notifier.stop(first);
        assertEquals("second", activeEngine());
        assertEquals(AdapterState.SHUT_DOWN, replayed.getAdapterState());
        PersistenceAdapter handedOver = PersistenceAdapterManager.getAdapter("engines:1");
        assertNotSame(replayed, handedOver);
        assertEquals(AdapterState.STARTED, handedOver.getAdapterState());
        assertTrue(listeners().get(0).isActiveListener());

        // With no engine left, the role is cleared, no notifier remains, and the last adapter is
        // no longer listed as active.
        Notifier.stop(second);
        assertNull(activeEngine());
        assertTrue(listeners().isEmpty());
        assertFalse(PersistenceAdapterManager.getActiveAdapters().contains(handedOver));
    }
}
