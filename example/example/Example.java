/*
 * Runs the store end to end from main: the component starts and the version is loaded and
 * activated, six steps then run each in its own transaction through transaction, and the version
 * is deactivated and the component stopped in reverse order. byId, the lookup on the unique ById
 * key, must run inside one of those transactions.
 */
package example;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.store.file.ComponentNotifier;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Plays the platform's part through the stand-in in stubs/: starts the store's component, loads and
 * activates a store configuration, then creates, reads, queries, changes and deletes Items in
 * transactions, each of which Derby keeps. Its database lives under target/, and it deletes what
 * it made, so a second run prints the same.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Set before Notifier.start so they are in place while the component starts.
        System.setProperty("com.kabira.platform.node.name", "example-node");
        System.setProperty("com.kabira.platform.engine.name", "example-engine");
        Notifier component = Notifier.start(ComponentNotifier.class);
        // An optional first argument replaces the default configuration path.
        Version version = Version.load(new File(args.length > 0 ? args[0] : "example/example.conf"));
        version.activate();
        System.out.println("1. started, loaded and activated " + version.groupId + ":" + version.versionId);

        transaction(() -> {
            ManagedObject.created(new Item(1, "apple", 10, new Date(1000L), Item.Color.RED));
            ManagedObject.created(new Item(2, "pear", 20, new Date(2000L), Item.Color.GREEN));
            ManagedObject.created(new Item(3, "plum", 30, new Date(3000L), Item.Color.BLUE));
        });
        try {
            // Throwing aborts this transaction, so item 4 is never stored; the exception leaves
            // transaction and is caught below.
            transaction(() -> {
                ManagedObject.created(new Item(4, "fig", 40, new Date(4000L), Item.Color.RED));
                throw new IllegalStateException("rolled back");
            });
        } catch (IllegalStateException e) {
            System.out.println("2. created items 1, 2 and 3; item 4 " + e.getMessage());
        }

        transaction(() -> System.out.println("3. extent: " + ManagedObject.extent(Item.class)));

        transaction(() -> {
            // With quantities 10, 20 and 30 on the ordered ByQuantity key, quantity >= 15 returns
            // pear and plum, the minimum is pear at 20 and the maximum is plum at 30.
            KeyQuery<Item> query = new KeyManager<Item>().createKeyQuery(Item.class, "ByQuantity");
            KeyFieldValueRangeList range = new KeyFieldValueRangeList();
            range.add("quantity", 15, KeyComparisonOperator.GTE);
            query.defineQuery(range);
            List<Item> results = query.getResults(LockMode.READLOCK);
            System.out.println("4. quantity >= 15: " + results + "; minimum: " + query.getMinimumResult(LockMode.READLOCK)
                    + "; maximum: " + query.getMaximumResult(LockMode.READLOCK));
        });

        transaction(() -> {
            // modified follows both changes so they are written; quantity may change because
            // ByQuantity is mutable.
            Item item = byId(2);
            item.name = "quince";
            item.quantity = 25;
            ManagedObject.modified(item);
        });
        // A separate transaction reads item 2 back after the update committed.
        transaction(() -> System.out.println("5. modified item 2: " + byId(2)));

        transaction(() -> {
            // All items are deleted together in one transaction, so step 6 finds the extent empty.
            for (Item item : ManagedObject.extent(Item.class)) {
                ManagedObject.delete(item);
            }
        });
        transaction(() -> System.out.println("6. deleted all, extent: " + ManagedObject.extent(Item.class)));

        version.deactivate();
        Notifier.stop(component);
        System.out.println("7. deactivated " + version.groupId + ":" + version.versionId + " and stopped");
    }

    private static Item byId(int id) {
        KeyQuery<Item> query = new KeyManager<Item>().createKeyQuery(Item.class, "ById");
        KeyFieldValueList key = new KeyFieldValueList();
        key.add("id", id);
        query.defineQuery(key);
        return query.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Runs work inside a Transaction named example; a runtime exception from work comes out of
     * execute, which the rolled-back step relies on.
     */
    private static void transaction(Runnable work) {
        new Transaction("example") {
            @Override
            protected void run() {
                work.run();
            }
        }.execute();
    }
}
