/*
 * Exercises the adapter checks done when a version is loaded. The first test follows one store
 * from a good load through a rejected bad setting, activation and a rejected shape change to an
 * accepted replacement. The second builds wrong tables by hand and expects each shape mismatch
 * message. The last two cover configs with no or misplaced StoreSettings, and an adapter class
 * lacking the single-argument constructor. All tests share the engine from the class rule, and
 * each uses its own group name.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.execute;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.load;
import static com.tibco.ep.dtm.store.file.Platform.rows;
import static com.tibco.ep.dtm.store.file.Platform.table;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.typesafe.config.ConfigFactory;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 2: loading, activating or replacing a version builds and audits the store's adapter. */
public class AuditTest {

    /**
     * A two-field managed type whose table the second test builds by hand; ById is its only key,
     * giving the PK_..._BYID constraint used in those tables.
     */
    @Managed
    @Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false)
    static class Shape {
        int id;
        String name;
    }

    /** An adapter without the one-argument constructor that PersistenceAdapterManager builds with. */
    static class TwoArgumentAdapter extends DerbyAdapter {
        TwoArgumentAdapter(JDBCFileStoreSettings storeSettings, MetaContainer metaContainer) throws ConfigurationException {
            super(storeSettings, metaContainer);
        }
    }

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("audit");

    @Test
    public void buildsAndChecksTheAdapterAndRejectsABadSettingOrAChangedTable() throws Exception {
        String db = database("audit");
        Version good = load("audit", "1", derbyStore(db, "", type(Item.class, "")));
        // Loading alone builds the adapter, registered under group:version, and leaves it in
        // INITIAL until activation.
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter("audit:1");
        assertTrue(adapter instanceof DerbyAdapter);
        assertEquals(AdapterState.INITIAL, adapter.getAdapterState());

        // An empty dbName fails the validator; the load reports the adapter as not creatable and
        // keeps the validator's message as the cause, and the exact text, spacing included, is
        // compared.
        ConfigurationException bad = assertThrows(ConfigurationException.class,
                () -> load("audit-bad", "1", derbyStore("", "", type(Item.class, ""))));
        assertEquals("PersistenceAdapter:" + DerbyAdapter.class.getName() + " for StoreSettings:audit-bad:1  can not be created",
                bad.getMessage());
        assertEquals("JDBCFileAdapterSettings audit-bad:1 has empty dbName", bad.getCause().getMessage());
        // Only the good version exists afterwards, so a rejected load leaves no Version behind.
        assertEquals(List.of(good), inTransaction(() -> ManagedObject.extent(Version.class)));

        good.activate();
        // Activation uses the adapter built at load rather than making a new one.
        assertSame(adapter, PersistenceAdapterManager.getAdapter("audit:1"));
        inTransaction(() -> ManagedObject.created(new Item(1, "one", 5)));
        // With item 1 already stored, a version that sizes name at 20 no longer matches the table
        // and is rejected, while version 1 stays Active.
        ConfigurationException shape = assertThrows(ConfigurationException.class,
                () -> load("audit", "2", derbyStore(db, "", type(Item.class, "fieldSettings = { name = { size = 20 } }"))));
        assertEquals("Object shape mismatch, \"name\" in \"" + Item.class.getName() + "\" does not match type or size in store",
                shape.getMessage());
        assertEquals(Version.State.Active, good.state);
        // Version 2 with the unchanged shape loads, and items 1 and 2 then share the same table.
        load("audit", "2", derbyStore(db, "", type(Item.class, "")));
        inTransaction(() -> ManagedObject.created(new Item(2, "two", 6)));
        assertEquals(List.of("1", "2"), rows(db, "SELECT ITEM_ID FROM " + table(Item.class) + " ORDER BY ITEM_ID"));
        good.deactivate();
    }

    @Test
    public void rejectsEachShapeMismatchUnderError() throws Exception {
        String db = database("shapes");
        String table = table(Shape.class);
        String primaryKey = "CONSTRAINT PK_" + table + "_BYID PRIMARY KEY (SHAPE_ID)";
        // Each case is a table definition that differs from the expected one in a single way,
        // paired with the start of the message it must produce: columns swapped, name made NOT
        // NULL, id widened to BIGINT, primary key renamed, an extra column, or name missing.
        String[][] cases = {
            { "SHAPE_NAME VARCHAR(255), SHAPE_ID INTEGER NOT NULL, " + primaryKey,
                "Object shape mismatch, wrong ordinal postion expected \"SHAPE_ID\" found \"SHAPE_NAME\" for field \"id\"" },
            { "SHAPE_ID INTEGER NOT NULL, SHAPE_NAME VARCHAR(255) NOT NULL, " + primaryKey,
                "Object shape mismatch, null is required for field \"name\"" },
            { "SHAPE_ID BIGINT NOT NULL, SHAPE_NAME VARCHAR(255), " + primaryKey,
                "Object shape mismatch, \"id\" in \"" + Shape.class.getName() + "\" does not match type or size in store" },
            { "SHAPE_ID INTEGER NOT NULL, SHAPE_NAME VARCHAR(255), CONSTRAINT OTHER_KEY PRIMARY KEY (SHAPE_ID)",
                "Object shape mismatch, Identity key alias change expected PK_" + table + "_BYID but found OTHER_KEY" },
            { "SHAPE_ID INTEGER NOT NULL, SHAPE_NAME VARCHAR(255), SHAPE_EXTRA INTEGER, " + primaryKey,
                "Object shape mismatch, more fields in store than in \"" + Shape.class.getName() + "\"" },
            { "SHAPE_ID INTEGER NOT NULL, " + primaryKey,
                "Object shape mismatch, less fields in store than in \"" + Shape.class.getName() + "\"" } };
        // The matching table is created first and version 0 loaded against it, so each later
        // failure comes only from the one change in its case.
        execute(db, "CREATE TABLE " + table + " (SHAPE_ID INTEGER NOT NULL, SHAPE_NAME VARCHAR(255), " + primaryKey + ")");
        load("shapes", "0", derbyStore(db, "", type(Shape.class, "")));
        for (int i = 0; i < cases.length; i++) {
            // Every case drops and recreates the table and loads under a new version number, 1 to
            // 6; startsWith allows text after the expected message.
            execute(db, "DROP TABLE " + table, "CREATE TABLE " + table + " (" + cases[i][0] + ")");
            String version = String.valueOf(i + 1);
            ConfigurationException e = assertThrows(ConfigurationException.class,
                    () -> load("shapes", version, derbyStore(db, "", type(Shape.class, ""))));
            assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
        }
    }

    @Test
    public void rejectsAVersionWithoutStoreSettingsFirst() throws Exception {
        // A FieldConfiguration alone is rejected, and so is one placed before the store settings:
        // the first config of the version must be StoreSettings.
        String noStore = "FieldConfiguration = { size = 1 }\n";
        ConfigurationException none = assertThrows(ConfigurationException.class, () -> load("no-store", "1", noStore));
        assertEquals("Configuration Name:no-store Version:1 Type:" + Platform.KIND + " contains 1 Config(s) when 1 was expected",
                none.getMessage());
        ConfigurationException notFirst = assertThrows(ConfigurationException.class,
                () -> load("not-first", "1", noStore + derbyStore(database("not-first"), "", "")));
        assertEquals("Configuration Name:not-first Version:1 Type:" + Platform.KIND + " contains "
                + "com.tibco.ep.dtm.configuration.store.file.FieldConfiguration which is not assignable from "
                + StoreSettings.class.getName(), notFirst.getMessage());
    }

    @Test
    public void namesAnAdapterWithoutTheOneArgumentConstructor() throws Exception {
        // Binds the store settings without loading a version; a proxy then passes every call
        // through to them except getPersistenceAdapterClass, which names TwoArgumentAdapter, and
        // getAdapter must refuse it for lacking the single StoreSettings constructor.
        StoreSettings derbyStore = (StoreSettings) Configuration.bind(Platform.KIND,
                ConfigFactory.parseString(derbyStore("target/two-arguments", "", "")).root(), "two-arguments", "1")[0];
        StoreSettings settings = (StoreSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { JDBCFileStoreSettings.class }, (proxy, method, arguments) -> method.getName()
                        .equals("getPersistenceAdapterClass") ? TwoArgumentAdapter.class : method.invoke(derbyStore, arguments));
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> PersistenceAdapterManager.getAdapter(settings));
        assertEquals("PersistenceAdapter:" + TwoArgumentAdapter.class.getName() + " for StoreSettings:two-arguments:1 does not "
                + "have a constructor that takes a single StoreSettings parameter.", e.getMessage());
    }
}
