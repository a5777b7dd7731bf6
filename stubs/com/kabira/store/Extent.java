// Stand-in for the platform (see stubs/ in the README): loads the objects of one type before an
// extent over it. It registers itself for its type name when built; a later one for the same type
// replaces it.
package com.kabira.store;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Extent<T> {
    private static final Map<String, Extent<?>> NOTIFIERS = new HashMap<>();

    protected Extent(String typeName) {
        NOTIFIERS.put(typeName, this);
        ManagedObject.add(this);
    }

    /** Stand-in only: the notifier registered for the type, or every one when typeName is null. */
    public static Collection<Extent<?>> notifiers(String typeName) {
        List<Extent<?>> result = new ArrayList<>();
        if (typeName == null) {
            result.addAll(NOTIFIERS.values());
        } else if (NOTIFIERS.containsKey(typeName)) {
            result.add(NOTIFIERS.get(typeName));
        }
        return result;
    }

    public abstract void extent(Class<? extends T> extentType, LockMode lockMode);
}
