// Stand-in for the platform (see stubs/ in the README): loads the objects that a key query over one
// type and key asks for. It registers itself for its type and key names when built; a later one for
// the same type and key replaces it.
package com.kabira.store;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class Query<T> {
    private static final Map<String, Query<?>> NOTIFIERS = new HashMap<>();

    protected Query(String typeName, String keyName) {
        NOTIFIERS.put(typeName + ":" + keyName, this);
        ManagedObject.add(this);
    }

    /** Stand-in only: the notifier registered for the type and key, or null. */
    public static Query<?> notifier(String typeName, String keyName) {
        return NOTIFIERS.get(typeName + ":" + keyName);
    }

    public abstract void query(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData);

    public abstract void queryMinimum(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData);

    public abstract void queryMaximum(Class<? extends T> queryType, LockMode lockMode, ArrayList<KeyField> queryData);
}
