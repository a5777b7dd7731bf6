/*
 * Loads one DerbyStore version whose text sets a few options and reads the parsed objects back:
 * the store, its adapter settings, policy settings, the Item record settings and that record's
 * name field settings. Every part carries the same settings id, configure:2, from the group and
 * version it was loaded under.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.load;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.ep.dtm.configuration.store.file.ChildClassPolicy;
import com.tibco.ep.dtm.configuration.store.file.DerbyStore;
import com.tibco.ep.dtm.configuration.store.file.FieldSettings;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileAdapterSettings;
import com.tibco.ep.dtm.configuration.store.file.PolicySettings;
import com.tibco.ep.dtm.configuration.store.file.RecordNotifierType;
import com.tibco.ep.dtm.configuration.store.file.RecordSettings;
import com.tibco.ep.dtm.configuration.store.file.SerializationStrategy;
import com.tibco.ep.dtm.configuration.store.file.ShapeChangePolicy;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;

import org.junit.Test;

/** Job 1: a HOCON DerbyStore configuration is read into DerbyStore and its parts. */
public class ConfigureTest {

    @Test
    public void readsTheSettingsAndKeepsTheDefaultsOfWhatTheFileLeavesOut() throws Exception {
        // The store text sets only shapeChangePolicy and defaultCharacterLength; the record text
        // sets every record option checked below except buildQueryNotifiers and childClassPolicy.
        DerbyStore store = (DerbyStore) load("configure", "2", derbyStore("target/configure",
                "shapeChangePolicy = PURGE, defaultCharacterLength = 100",
                type(Item.class, "identityKeyName = ById, buildExtentNotifier = false, ignoreQueryKeys = [ByQuantity], "
                        + "buildRecordNotifers = [CREATE], fieldSettings = { name = { size = 20, serializationStrategy = BLOB } }")))
                .getConfigs()[0];
        assertEquals("configure:2", store.getSettingsId());
        assertEquals(DerbyAdapter.class, store.getPersistenceAdapterClass());

        JDBCFileAdapterSettings adapter = store.getJDBCFileAdapterSettings();
        assertEquals("target/configure", adapter.getDbName());
        assertEquals("", adapter.getUser());
        assertEquals("", adapter.getPassword());
        assertEquals("configure:2", adapter.getSettingsId());

        PolicySettings policy = store.getPolicySettings();
        assertEquals(ShapeChangePolicy.PURGE, policy.getShapechangePolicy());
        assertEquals(100, policy.getDefaultCharacterLength());
        // The binary length, 255, and BINARY serialization are defaults, kept because the text
        // leaves them out.
        assertEquals(255, policy.getDefaultBinaryLength());
        assertEquals(SerializationStrategy.BINARY, policy.getDefaultSerializationStrategy());
        assertEquals("configure:2", policy.getSettingsId());

        RecordSettings record = store.getRecordSettings().get(Item.class.getName());
        assertEquals("ById", record.getIdentityKeyName());
        assertFalse(record.getBuildExtentNotifier());
        // Not set in the text, so true is the default here.
        assertTrue(record.getBuildQueryNotifiers());
        assertArrayEquals(new String[] { "ByQuantity" }, record.getIgnoredQueryKeys());
        assertArrayEquals(new RecordNotifierType[] { RecordNotifierType.CREATE }, record.getBuildRecordNotifers());
        assertEquals(ChildClassPolicy.DEFAULT, record.getChildClassPolicy());
        // The record's own character length stays 0 although the policy sets 100, so the store
        // value is not copied into the record settings.
        assertEquals(0, record.getDefaultCharacterLength());
        assertEquals("configure:2", record.getSettingsId());

        FieldSettings field = record.getFieldSettings().get("name");
        // Both values come from the name entry; the field setting uses BLOB where the policy
        // default is BINARY.
        assertEquals(20, field.getSize());
        assertEquals(SerializationStrategy.BLOB, field.getSerializationStrategy());
        assertEquals("configure:2", field.getSettingsId());
    }
}
