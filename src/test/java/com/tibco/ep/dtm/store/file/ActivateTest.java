/*
 * Runs both tests on one engine shared through the class rule, each in its own database. The first
 * activates a version, then inspects the Derby catalog, the notifier registries and a TableLock,
 * and writes an item. The second activates three versions in turn against one database and watches
 * which ones empty the table.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.byKey;
import static com.tibco.ep.dtm.store.file.Platform.columns;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.jdbc;
import static com.tibco.ep.dtm.store.file.Platform.rows;
import static com.tibco.ep.dtm.store.file.Platform.table;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Version;
import com.kabira.store.Extent;
import com.kabira.store.Query;
import com.tibco.ep.dtm.store.file.derby.RecordNotifier;
import com.tibco.ep.dtm.store.file.derby.TableLock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 3: adapter startup prepares the tables and builds what the record settings ask for. */
public class ActivateTest {

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("activate");

    @Test
    public void createsTablesNotifiersTableLockAndZeroSizeCache() throws Exception {
        String db = database("activate");
        // ByQuantity is listed in ignoreQueryKeys, which is expected to drop only its query
        // notifier: its index is still checked below.
        Version version = activate("activate", "1", derbyStore(db, "", type(Item.class, "ignoreQueryKeys = [ByQuantity]")));
        String table = table(Item.class);
        // Expects exactly two constraints, a primary key from ById and a unique one from ByName, P
        // and U being Derby's constraint type codes; ByQuantity gets no constraint, only the index
        // checked next.
        assertEquals(List.of("PK_" + table + "_BYID,P", "UQ_" + table + "_BYNAME,U"), rows(db,
                "SELECT C.CONSTRAINTNAME, C.TYPE FROM SYS.SYSCONSTRAINTS C JOIN SYS.SYSTABLES T ON C.TABLEID = T.TABLEID"
                        + " WHERE T.TABLENAME = '" + table + "' ORDER BY C.CONSTRAINTNAME"));
        List<String> indexes = new ArrayList<>();
        // getIndexInfo with unique set to false lists every index on the table, each row naming
        // one index column.
        try (Connection connection = jdbc(db);
                ResultSet index = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (index.next()) {
                indexes.add(index.getString("INDEX_NAME") + "," + index.getString("COLUMN_NAME"));
            }
        }
        assertTrue(indexes.toString(), indexes.contains("IX_" + table + "_BYQUANTITY,ITEM_QUANTITY"));

        // One record notifier and one extent notifier are registered for the type, and a query
        // notifier for each key except the ignored ByQuantity.
        assertNotNull(RecordNotifier.getNotifier(Item.class.getName()));
        assertEquals(1, Extent.notifiers(Item.class.getName()).size());
        assertNotNull(Query.notifier(Item.class.getName(), "ById"));
        assertNotNull(Query.notifier(Item.class.getName(), "ByName"));
        assertNull(Query.notifier(Item.class.getName(), "ByQuantity"));
        // A TableLock keyed by the type name must exist after activation.
        assertNotNull(inTransaction(() -> {
            KeyQuery<TableLock> query = new KeyManager<TableLock>().createKeyQuery(TableLock.class, "ByType");
            KeyFieldValueList typeName = new KeyFieldValueList();
            typeName.add("typeName", Item.class.getName());
            query.defineQuery(typeName);
            return query.getSingleResult(LockMode.READLOCK);
        }));

        // The two transactions are separate, so loaded comes from a fresh read by ById; a distinct
        // instance means the item was not kept in memory after its commit.
        Item created = new Item(1, "one", 1);
        inTransaction(() -> ManagedObject.created(created));
        Item loaded = inTransaction(() -> byKey(Item.class, "ById", "id", 1));
        assertNotSame("the zero-size cache flushed the created item at commit", created, loaded);
        version.deactivate();
    }

    @Test
    public void purgeDropsAndRecreatesOnlyATableWhoseShapeChanged() throws Exception {
        String db = database("purge");
        activate("purge", "1", derbyStore(db, "shapeChangePolicy = PURGE", type(Item.class, "")));
        inTransaction(() -> ManagedObject.created(new Item(1, "one", 1)));
        // Version 2 has the same shape as version 1, so PURGE leaves item 1 in place.
        activate("purge", "2", derbyStore(db, "shapeChangePolicy = PURGE", type(Item.class, "")));
        assertEquals(List.of("1"), rows(db, "SELECT ITEM_ID FROM " + table(Item.class)));

        // Version 3 adds a note field of size 30, which changes the shape, so the table is dropped
        // and recreated empty with the new column.
        Version changed = activate("purge", "3",
                derbyStore(db, "shapeChangePolicy = PURGE", type(Item.class, "fieldSettings = { note = { size = 30 } }")));
        assertTrue(rows(db, "SELECT ITEM_ID FROM " + table(Item.class)).isEmpty());
        assertTrue(columns(db, table(Item.class)).contains("ITEM_NOTE VARCHAR 30"));
        changed.deactivate();
    }
}
