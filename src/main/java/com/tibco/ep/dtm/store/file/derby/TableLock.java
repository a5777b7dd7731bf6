/*
 * Serializes work on a table by type name through a managed object keyed uniquely on that name:
 * createTableLock finds or makes the object, and lockTable then takes the asked-for lock on it.
 * lockTable asserts the object exists, so createTableLock must have run for that name first.
 */
package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = "ByType", mutable = false, ordered = false, unique = true, fields = { "typeName" })

/**
 *
 * Managed object keyed on a table name. This makes sure that only one thread will hold a write lock on a table at a
 * time. 
 * 
 */

public class TableLock {

    private final String typeName;

    static TableLock createTableLock(String typeName) {
        KeyManager<TableLock> km = new KeyManager<>();
        KeyQuery<TableLock> kq = km.createKeyQuery(TableLock.class, "ByType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("typeName", typeName);
        kq.defineQuery(fvl);
        // Returns the existing object for this name if there is one, so repeat calls yield no
        // second object.
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);

    }

    public static void lockTable(String typeName, LockMode lockMode) {

        KeyManager<TableLock> km = new KeyManager<>();
        KeyQuery<TableLock> kq = km.createKeyQuery(TableLock.class, "ByType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("typeName", typeName);
        kq.defineQuery(fvl);
        // Only the lock taken here matters; the returned object is not used further.
        TableLock tableLock = kq.getSingleResult(lockMode);
        assert tableLock != null;
    }

    private TableLock(String name) {
        typeName = name;
    }
}
