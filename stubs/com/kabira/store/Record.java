// Stand-in for the platform (see stubs/ in the README): hears the creation, deletion and change of
// objects of one type. It registers itself for its type name when built; a later one for the same
// type replaces it.
package com.kabira.store;

import com.kabira.platform.ManagedObject;

import java.util.HashMap;
import java.util.Map;

public abstract class Record<T> {
    private static final Map<String, Record<?>> NOTIFIERS = new HashMap<>();

    protected Record(String typeName) {
        NOTIFIERS.put(typeName, this);
        ManagedObject.add(this);
    }

    /** Stand-in only: the notifier registered for the type, or null. */
    public static Record<?> notifier(String typeName) {
        return NOTIFIERS.get(typeName);
    }

    public abstract void created(T object);

    public abstract void deleted(T object);

    public abstract void modified(T object);
}
