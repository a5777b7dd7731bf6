/*
 * Checks the SQL text that the Derby adapter builds from record metadata, without activating a
 * store. The adapter is built straight from bound configuration holding Item and Pair. Its
 * SQLHelper and metadata then produce each statement, which is compared with the expected text
 * after whitespace is flattened. The expected strings show how keys map to SQL: the identity key
 * becomes the primary key, another unique key becomes a UNIQUE constraint, and a non-unique key
 * becomes a separate CREATE INDEX. A key of two fields becomes a composite primary key, and such a
 * key's columns are joined with AND in WHERE clauses.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.table;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The SQL that the store runs, built from record metadata. */
public class SQLHelperTest {

    /**
     * Its only key spans two fields, which exercises composite key columns; c is the one non-key
     * column.
     */
    @Managed
    @Key(name = "ByAB", fields = { "a", "b" }, unique = true, ordered = false, mutable = false)
    static class Pair {
        int a;
        int b;
        String c;
    }

    /**
     * Turns every run of whitespace, newlines included, into one space and trims the ends, so the
     * tests don't depend on how the generator lays out lines.
     */
    private static String oneLine(String sql) {
        return sql.replaceAll("\\s+", " ").trim();
    }

    @Test
    public void buildsTheTableKeyAndRowStatements() throws Exception {
        // bind returns an array of settings; the first is this store's JDBC settings, named "sql"
        // with version "1".
        DerbyAdapter adapter = new DerbyAdapter((JDBCFileStoreSettings) Configuration.bind(Platform.KIND, ConfigFactory
                .parseString(derbyStore("target/sql", "", type(Item.class, "") + type(Pair.class, ""))).root(), "sql", "1")[0]);
        SQLHelper sql = adapter.getSQLHelper();
        RecordMeta item = adapter.getMetaContainer().getRecordMeta(Item.class.getName());
        String t = table(Item.class);
        // Key columns and quantity are NOT NULL while ITEM_NOTE is not; the ByQuantity index is a
        // second statement in the returned list, not part of CREATE TABLE.
        assertEquals(List.of("CREATE TABLE " + t + " ( ITEM_ID INTEGER NOT NULL, ITEM_NAME VARCHAR(255) NOT NULL, ITEM_QUANTITY"
                + " INTEGER NOT NULL, ITEM_NOTE VARCHAR(255), CONSTRAINT PK_" + t + "_BYID PRIMARY KEY ( ITEM_ID ), CONSTRAINT UQ_"
                + t + "_BYNAME UNIQUE ( ITEM_NAME ) )", "CREATE INDEX IX_" + t + "_BYQUANTITY ON " + t + " ( ITEM_QUANTITY )"),
                sql.generateCreateTableStatements(item).stream().map(SQLHelperTest::oneLine).collect(Collectors.toList()));
        assertEquals("DROP TABLE " + t, oneLine(sql.generateDropTable(item)));
        assertEquals("INSERT INTO " + t + " ( ITEM_ID, ITEM_NAME, ITEM_QUANTITY, ITEM_NOTE ) VALUES ( ?, ?, ?, ? )",
                oneLine(sql.generateRecordInsertSQL(item)));
        // SET lists only the non-key columns and WHERE matches the identity key, so the key
        // columns are never rewritten.
        assertEquals("UPDATE " + t + " SET ITEM_NAME = ? , ITEM_QUANTITY = ? , ITEM_NOTE = ? WHERE ITEM_ID = ?",
                oneLine(sql.generateRecordUpdateSQL(item)));
        assertEquals("DELETE FROM " + t + " WHERE ITEM_ID = ?", oneLine(sql.generateRecordDeleteSQL(item)));
        String extent = "SELECT ITEM_ID, ITEM_NAME, ITEM_QUANTITY, ITEM_NOTE FROM " + t;
        assertEquals(extent, oneLine(sql.generateExtentSQL(item)));
        // A select by a named key is the extent query plus a WHERE on that key's columns, here
        // ByName's single column.
        assertEquals(extent + " WHERE ITEM_NAME = ?", oneLine(sql.generateSQLSelectByKey((JDBCRecordMeta) item, "ByName")));

        RecordMeta pair = adapter.getMetaContainer().getRecordMeta(Pair.class.getName());
        String p = table(Pair.class);
        assertEquals(List.of("CREATE TABLE " + p + " ( PAIR_A INTEGER NOT NULL, PAIR_B INTEGER NOT NULL, PAIR_C VARCHAR(255),"
                + " CONSTRAINT PK_" + p + "_BYAB PRIMARY KEY ( PAIR_A, PAIR_B ) )"),
                sql.generateCreateTableStatements(pair).stream().map(SQLHelperTest::oneLine).collect(Collectors.toList()));
        // With both columns in the key, PAIR_C is the only column that is set.
        assertEquals("UPDATE " + p + " SET PAIR_C = ? WHERE PAIR_A = ? AND PAIR_B = ?", oneLine(sql.generateRecordUpdateSQL(pair)));
        assertEquals("DELETE FROM " + p + " WHERE PAIR_A = ? AND PAIR_B = ?", oneLine(sql.generateRecordDeleteSQL(pair)));
    }

    @Test
    public void safeNamesStartWithALetterAndHoldOnlyLettersDigitsAndUnderscores() {
        // A leading digit gets the DTMFS_ prefix so the name starts with a letter, and '-' becomes
        // '_'.
        assertEquals("DTMFS_2nd_name", SQLHelper.getSQLSafeName("2nd-name"));
        // '.' and '$' become '_' too, while an existing underscore stays as it is.
        assertEquals("a_b_c_d", SQLHelper.getSQLSafeName("a.b$c_d"));
    }
}
