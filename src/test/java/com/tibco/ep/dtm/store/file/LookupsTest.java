/*
 * Checks the store's look-ups by the settings id "name:version". An active configuration has an
 * adapter and a MetaContainer, and an unknown version has none. A key's fields can be found by
 * name. A configuration that is only loaded is registered but not among the active adapters.
 * FileSchemaInfoProvider reports an empty set of schema paths.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.load;
import static com.tibco.ep.dtm.store.file.Platform.startEngine;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.kabira.platform.component.Notifier;
import com.tibco.ep.dtm.configuration.store.file.FileSchemaInfoProvider;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Job 13: the store's look-ups by settings id, and the schema paths. */
public class LookupsTest {

    @Test
    public void answersTheContainerAndAdaptersOfAStoreAndNoSchemaPaths() throws Exception {
        Notifier engine = startEngine("lookups");
        String db = database("lookups");
        activate("lookups", "1", derbyStore(db, "", type(Item.class, "")));
        // Loaded but not activated, over the same database, to show it registered in INITIAL yet
        // left out of getActiveAdapters.
        load("lookups-loaded", "1", derbyStore(db, "", type(Item.class, "")));

        PersistenceAdapter active = PersistenceAdapterManager.getAdapter("lookups:1");
        MetaContainer container = MetaContainer.getMetaContainerFor("lookups:1");
        assertSame(active.getMetaContainer(), container);
        // No configuration "lookups" version 2 was loaded, so there is no container for it.
        assertNull(MetaContainer.getMetaContainerFor("lookups:2"));
        RecordKeyMeta byName = container.getRecordMeta(Item.class.getName()).getKeyByName("ByName");
        // getField returns the same object that getFields holds for that name, and null for a
        // field outside the key, such as id in ByName.
        assertSame(byName.getFields()[0], byName.getField("name"));
        assertNull(byName.getField("id"));

        assertEquals(AdapterState.INITIAL, PersistenceAdapterManager.getAdapter("lookups-loaded:1").getAdapterState());
        // Only the activated adapter is listed; the loaded one is left out.
        assertEquals(List.of(active), PersistenceAdapterManager.getActiveAdapters());
        assertEquals(Set.of(), new FileSchemaInfoProvider().getSchemaResourcePaths());
        Notifier.stop(engine);
    }
}
