/*
 * Checks that objects created, changed and deleted through ManagedObject inside a transaction show
 * up in the store's Derby table once the transaction commits, and that rolled-back or failed work
 * does not. Before each test, a store is activated under the test method's name with version "1",
 * holding the Item and KeyOnly types in a database of its own; after the test that version is
 * deactivated again. The class rule starts one engine for every test. Each test drives
 * transactions through inTransaction and then reads the table back with SQL through rows.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.byKey;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.rows;
import static com.tibco.ep.dtm.store.file.Platform.table;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.switchconfig.Version;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestName;

/** Jobs 4, 5 and 6: created, changed and deleted objects reach their rows with the transaction. */
public class RecordTest {

    /**
     * A managed type whose single field is also its unique, immutable key, so an update has no
     * non-key column to set.
     */
    @Managed
    @Key(name = "ByCode", fields = { "code" }, unique = true, ordered = false, mutable = false)
    static class KeyOnly {
        String code;
    }

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("record");

    @Rule
    public final TestName test = new TestName();
    /**
     * Kept so that deactivateStore can undo this test's activation.
     */
    private Version version;
    /**
     * Name of this test's database, passed both to the store settings and to every row query.
     */
    private String db;

    @Before
    public void activateStore() throws Exception {
        // Keying the database and the activation on the method name keeps tests from seeing each
        // other's rows; the adapter looked up later is named the same way, as method name plus
        // ":1".
        db = database(test.getMethodName());
        version = activate(test.getMethodName(), "1", derbyStore(db, "", type(Item.class, "") + type(KeyOnly.class, "")));
    }

    @After
    public void deactivateStore() {
        version.deactivate();
    }

    /**
     * Ordered by ITEM_ID so the assertions can compare whole lists; as the expected values show,
     * each row comes back as its columns joined by commas, with an unset note read as "null".
     */
    private List<String> items() throws Exception {
        return rows(db, "SELECT ITEM_ID, ITEM_NAME, ITEM_QUANTITY, ITEM_NOTE FROM " + table(Item.class) + " ORDER BY ITEM_ID");
    }

    @Test
    public void createInsertsTheFinalStateAtCommitAndRollbackLeavesNoRow() throws Exception {
        // The note is set after created() yet the committed row holds it, so the insert carries
        // the object's state at commit, not at the created() call.
        inTransaction(() -> {
            Item item = new Item(1, "one", 5);
            ManagedObject.created(item);
            item.note = "written after new";
        });
        // inTransaction lets the lambda's exception through, and item 2 leaves no row because the
        // only row checked afterwards is item 1.
        assertThrows(IllegalStateException.class, () -> inTransaction(() -> {
            ManagedObject.created(new Item(2, "two", 6));
            throw new IllegalStateException("roll back");
        }));
        assertEquals(List.of("1,one,5,written after new"), items());
    }

    @Test
    public void aCommitThatFailsLeavesItsWorkToNoLaterTransaction() throws Exception {
        // Cast to reach the adapter's state field; ":1" is the version given to activate.
        AbstractPersistenceAdapter adapter = (AbstractPersistenceAdapter) PersistenceAdapterManager.getAdapter(test.getMethodName() + ":1");
        inTransaction(() -> {
            ManagedObject.created(new Item(1, "one", 5));
            // The notifier puts the adapter into ERROR during prepare, so item 1's commit does not
            // reach the table, and puts it back to STARTED on commit. The next transaction then
            // writes item 2 alone, so item 1 was not held over for a later commit.
            new TransactionNotifier() {
                @Override
                public void onPrepare() {
                    adapter.state = AdapterState.ERROR;
                }

                @Override
                public void onCommit() {
                    adapter.state = AdapterState.STARTED;
                }
            };
        });
        inTransaction(() -> ManagedObject.created(new Item(2, "two", 6)));
        assertEquals(List.of("2,two,6,null"), items());
    }

    @Test
    public void modifyUpdatesByIdentityKeyAndATypeOfKeyFieldsOnlyHasNothingToUpdate() throws Exception {
        inTransaction(() -> {
            ManagedObject.created(new Item(1, "one", 5));
            ManagedObject.created(new Item(2, "two", 6));
        });
        inTransaction(() -> {
            // Found through the ById key; the update touches row 2 only, and row 1 keeps its
            // values.
            Item item = byKey(Item.class, "ById", "id", 2);
            item.quantity = 7;
            item.note = "changed";
            ManagedObject.modified(item);
        });
        assertEquals(List.of("1,one,5,null", "2,two,7,changed"), items());

        KeyOnly keyOnly = new KeyOnly();
        keyOnly.code = "k";
        inTransaction(() -> ManagedObject.created(keyOnly));
        // KeyOnly has no non-key column, so this modify must complete and leave the row as it was.
        inTransaction(() -> ManagedObject.modified(keyOnly));
        assertEquals(List.of("k"), rows(db, "SELECT KEYONLY_CODE FROM " + table(KeyOnly.class)));
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        inTransaction(() -> {
            ManagedObject.created(new Item(1, "one", 5));
            ManagedObject.created(new Item(2, "two", 6));
        });
        // The lookup and the delete happen in one transaction, and only row 1 goes.
        inTransaction(() -> ManagedObject.delete(byKey(Item.class, "ById", "id", 1)));
        assertEquals(List.of("2,two,6,null"), items());
    }
}
