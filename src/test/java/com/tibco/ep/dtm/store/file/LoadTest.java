/*
 * Checks that extents and key queries over managed types bring rows from the Derby store into
 * memory. BeforeClass activates one store holding both Item and Ranked, then creates two Items and
 * four Ranked objects with ranks 10 to 40 in one transaction. AfterClass deactivates the store.
 * The assertions expect each transaction's extent over Ranked to list exactly what that
 * transaction's query loaded.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.Version;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Jobs 7 and 8: extents and key queries load rows from Derby into memory. */
public class LoadTest {

    /** Built without an Extent notifier, so that an extent over it shows what memory holds. */
    @Managed
    @KeyList(keys = { @Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false),
            @Key(name = "ByRank", fields = { "rank" }, unique = false, ordered = true, mutable = true) })
    static class Ranked {
        int id;
        int rank;

        Ranked() {
        }

        Ranked(int id, int rank) {
            this.id = id;
            this.rank = rank;
        }
    }

    @ClassRule
    public static final ExternalResource ENGINE = Platform.engine("load");

    private static Version version;

    @BeforeClass
    public static void start() throws Exception {
        // Two type() results are concatenated into one typeSettings block, so one store maps both
        // types.
        version = activate("load", "1", derbyStore(database("load"), "",
                type(Item.class, "") + type(Ranked.class, "buildExtentNotifier = false")));
        inTransaction(() -> {
            ManagedObject.created(new Item(1, "one", 10));
            ManagedObject.created(new Item(2, "two", 20));
            // ids 1 to 4 get ranks 10, 20, 30 and 40.
            for (int id = 1; id <= 4; id++) {
                ManagedObject.created(new Ranked(id, id * 10));
            }
        });
    }

    @AfterClass
    public static void stop() {
        version.deactivate();
    }

    /**
     * Joins the ids in list order; any element that is neither an Item nor a Ranked fails the
     * cast.
     */
    private static String ids(List<?> objects) {
        return objects.stream().map(o -> String.valueOf(o instanceof Item ? ((Item) o).id : ((Ranked) o).id))
                .collect(Collectors.joining(","));
    }

    @Test
    public void extentLoadsAllRowsOfTheTypeOrOfManagedObject() {
        // The extent over Item lists both rows in id order, 1 then 2.
        assertEquals("1,2", inTransaction(() -> ids(ManagedObject.extent(Item.class))));
        // An extent over ManagedObject spans every managed type, so the Ranked objects are
        // filtered out before comparing.
        assertEquals("1,2", inTransaction(() -> {
            // The stand-in's application objects do not extend ManagedObject, so they are read as Objects.
            List<?> all = ManagedObject.extent(ManagedObject.class);
            return ids(all.stream().filter(Item.class::isInstance).collect(Collectors.toList()));
        }));
        // get(1) is the second element, id 2, and its name and quantity are checked against what
        // was created.
        Item two = inTransaction(() -> ManagedObject.extent(Item.class).get(1));
        assertEquals("two", two.name);
        assertEquals(20, two.quantity);
    }

    @Test
    public void keyQueriesLoadTheMatchingRowsAndMinimumAndMaximumTheFirstInKeyOrder() {
        // Each case pairs an operator, applied against rank 20, with the ids expected. With ranks
        // 10 to 40 for ids 1 to 4, GT 20 gives 3,4 and LTE 20 gives 1,2.
        Object[][] cases = { { KeyComparisonOperator.EQ, "2" }, { KeyComparisonOperator.NEQ, "1,3,4" },
            { KeyComparisonOperator.GT, "3,4" }, { KeyComparisonOperator.GTE, "2,3,4" },
            { KeyComparisonOperator.LT, "1" }, { KeyComparisonOperator.LTE, "1,2" } };
        for (Object[] operatorAndIds : cases) {
            KeyQuery<Ranked> query = rankQuery((KeyComparisonOperator) operatorAndIds[0], 20);
            // Results and extent are read in the same transaction, and both must equal the
            // expected ids.
            List<String> resultsAndMemory = inTransaction(() -> List.of(ids(query.getResults(LockMode.READLOCK)),
                    ids(ManagedObject.extent(Ranked.class))));
            // The operator's name is the assertion message, so a failure names its case.
            assertEquals(operatorAndIds[0].toString(), List.of(operatorAndIds[1], operatorAndIds[1]), resultsAndMemory);
        }
        // GTE 20 matches ids 2, 3 and 4. The minimum is the first in ByRank order (id 2) and the
        // maximum the last (id 4), and the extent must hold only that one object.
        KeyQuery<Ranked> from20 = rankQuery(KeyComparisonOperator.GTE, 20);
        assertEquals("2/2", inTransaction(() -> from20.getMinimumResult(LockMode.READLOCK).id + "/"
                + ids(ManagedObject.extent(Ranked.class))));
        assertEquals("4/4", inTransaction(() -> from20.getMaximumResult(LockMode.READLOCK).id + "/"
                + ids(ManagedObject.extent(Ranked.class))));
    }

    /**
     * Builds a range query on the ordered, non-unique ByRank key. It is built outside a
     * transaction and run inside one.
     */
    private static KeyQuery<Ranked> rankQuery(KeyComparisonOperator operator, int rank) {
        KeyQuery<Ranked> query = new KeyManager<Ranked>().createKeyQuery(Ranked.class, "ByRank");
        KeyFieldValueRangeList range = new KeyFieldValueRangeList();
        range.add("rank", rank, operator);
        query.defineQuery(range);
        return query;
    }
}
