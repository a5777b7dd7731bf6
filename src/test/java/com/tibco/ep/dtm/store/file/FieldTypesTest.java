/*
 * Maps one managed type, with a field of each supported Java kind, to a Derby table. It checks the
 * column type chosen for each field and the values written and read back. The store-wide
 * defaultBinaryLength of 100 sizes the byte array and serialized columns, and the type's
 * characterLength of 50 sizes the char array column. Field settings give string a size of 10 and
 * store list as a BLOB. Two objects are created in one transaction, one with every field set and
 * one with only its key, then each is read back by key.
 */
package com.tibco.ep.dtm.store.file;

import static com.tibco.ep.dtm.store.file.Platform.activate;
import static com.tibco.ep.dtm.store.file.Platform.byKey;
import static com.tibco.ep.dtm.store.file.Platform.columns;
import static com.tibco.ep.dtm.store.file.Platform.database;
import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.inTransaction;
import static com.tibco.ep.dtm.store.file.Platform.startEngine;
import static com.tibco.ep.dtm.store.file.Platform.table;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.component.Notifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Job 9: every mapped field type is stored in its column type and read back. */
public class FieldTypesTest {

    /**
     * No constructor sets fields, so any field left unset keeps its Java default: zero or false
     * for primitives and null for the rest.
     */
    @Managed
    @Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false)
    static class AllTypes {
        // An enum field; the expected columns show it stored as INTEGER.
        enum Size { SMALL, LARGE }

        int id;
        byte bytePrimitive;
        short shortPrimitive;
        long longPrimitive;
        float floatPrimitive;
        double doublePrimitive;
        boolean booleanPrimitive;
        char charPrimitive;
        Byte byteObject;
        Short shortObject;
        Integer integerObject;
        Long longObject;
        Float floatObject;
        Double doubleObject;
        Boolean booleanObject;
        Character character;
        String string;
        Date date;
        Size size;
        // Expected as VARCHAR 50 from characterLength, while bytes is expected as VARCHAR FOR BIT
        // DATA 100 from defaultBinaryLength.
        char[] chars;
        byte[] bytes;
        // A Serializable field, expected in the same binary column type and size as bytes.
        Serializable point;
        // The BLOB serialization strategy gives this field a BLOB column of size 2147483647,
        // instead of the binary VARCHAR used for point.
        List<String> list;
    }

    @Test
    public void storesEachFieldTypeInItsColumnAndReadsItBack() throws Exception {
        // Started inside the test rather than by a class rule, so it is stopped at the end of the
        // test.
        Notifier engine = startEngine("types");
        String db = database("types");
        String store = derbyStore(db, "defaultBinaryLength = 100", type(AllTypes.class,
                "characterLength = 50, fieldSettings = { string = { size = 10 }, list = { serializationStrategy = BLOB } }"));
        activate("types", "1", store);
        // Expected order: the key column first, then the rest sorted by name, each name prefixed
        // with ALLTYPES_. Sizes are JDBC COLUMN_SIZE values, for example 10 digits for INTEGER and
        // 52 for DOUBLE.
        assertEquals(List.of("ALLTYPES_ID INTEGER 10", "ALLTYPES_BOOLEANOBJECT BOOLEAN 1", "ALLTYPES_BOOLEANPRIMITIVE BOOLEAN 1",
                "ALLTYPES_BYTEOBJECT SMALLINT 5", "ALLTYPES_BYTEPRIMITIVE SMALLINT 5",
                "ALLTYPES_BYTES VARCHAR () FOR BIT DATA 100", "ALLTYPES_CHARACTER CHAR 1", "ALLTYPES_CHARPRIMITIVE CHAR 1",
                "ALLTYPES_CHARS VARCHAR 50", "ALLTYPES_DATE TIMESTAMP 29", "ALLTYPES_DOUBLEOBJECT DOUBLE 52",
                "ALLTYPES_DOUBLEPRIMITIVE DOUBLE 52", "ALLTYPES_FLOATOBJECT REAL 23", "ALLTYPES_FLOATPRIMITIVE REAL 23",
                "ALLTYPES_INTEGEROBJECT INTEGER 10", "ALLTYPES_LIST BLOB 2147483647", "ALLTYPES_LONGOBJECT BIGINT 19",
                "ALLTYPES_LONGPRIMITIVE BIGINT 19", "ALLTYPES_POINT VARCHAR () FOR BIT DATA 100",
                "ALLTYPES_SHORTOBJECT SMALLINT 5", "ALLTYPES_SHORTPRIMITIVE SMALLINT 5", "ALLTYPES_SIZE INTEGER 10",
                "ALLTYPES_STRING VARCHAR 10"), columns(db, table(AllTypes.class)));

        // Every field gets a distinct value, so two columns swapped on read would show as a
        // mismatch.
        AllTypes full = new AllTypes();
        full.id = 1;
        full.bytePrimitive = 2;
        full.shortPrimitive = 3;
        full.longPrimitive = 4;
        full.floatPrimitive = 5.5f;
        full.doublePrimitive = 6.5;
        full.booleanPrimitive = true;
        full.charPrimitive = 'c';
        full.byteObject = 7;
        full.shortObject = 8;
        full.integerObject = 9;
        full.longObject = 10L;
        full.floatObject = 11.5f;
        full.doubleObject = 12.5;
        full.booleanObject = false;
        full.character = 'd';
        full.string = "text";
        full.date = new Date(13000L);
        full.size = AllTypes.Size.LARGE;
        full.chars = new char[] { 'x', 'y' };
        full.bytes = new byte[] { 14, 15 };
        full.point = new java.awt.Point(16, 17);
        full.list = new ArrayList<>(List.of("a", "b"));
        // Only the key is set, to check that null reference fields round-trip as null.
        AllTypes empty = new AllTypes();
        empty.id = 2;
        // Both objects are created in one transaction, so both are written when it ends.
        inTransaction(() -> {
            ManagedObject.created(full);
            ManagedObject.created(empty);
        });

        // assertNotSame checks that the key query returns a different object from full, so the
        // values compared below come from the object returned.
        AllTypes back = inTransaction(() -> byKey(AllTypes.class, "ById", "id", 1));
        assertNotSame(full, back);
        // The byte and short primitives are widened to int so they equal the Integer literals 2
        // and 3. The Byte and Short fields are compared with literals cast to byte and short,
        // because List.equals would not match an Integer with a Byte.
        assertEquals(List.of(2, 3, 4L, 5.5f, 6.5, true, 'c', (byte) 7, (short) 8, 9, 10L, 11.5f, 12.5, false, 'd', "text",
                new Date(13000L), AllTypes.Size.LARGE, new java.awt.Point(16, 17), List.of("a", "b")),
                List.of((int) back.bytePrimitive, (int) back.shortPrimitive, back.longPrimitive, back.floatPrimitive,
                        back.doublePrimitive, back.booleanPrimitive, back.charPrimitive, back.byteObject, back.shortObject,
                        back.integerObject, back.longObject, back.floatObject, back.doubleObject, back.booleanObject,
                        back.character, back.string, back.date, back.size, back.point, back.list));
        // Arrays are compared by content separately, since inside a List they would be compared by
        // identity.
        assertArrayEquals(new char[] { 'x', 'y' }, back.chars);
        assertArrayEquals(new byte[] { 14, 15 }, back.bytes);

        // The second object: every reference field is expected back as null.
        AllTypes nulls = inTransaction(() -> byKey(AllTypes.class, "ById", "id", 2));
        assertTrue(nulls.byteObject == null && nulls.shortObject == null && nulls.integerObject == null
                && nulls.longObject == null && nulls.floatObject == null && nulls.doubleObject == null
                && nulls.booleanObject == null && nulls.character == null && nulls.string == null && nulls.date == null
                && nulls.size == null && nulls.chars == null && nulls.bytes == null && nulls.point == null);
        assertNull(nulls.list);

        // DerbySQLHelper's column types agree with its compareSqlType: the same store audits clean.
        activate("types", "2", store);
        // Stops the engine this test started.
        Notifier.stop(engine);
    }
}
