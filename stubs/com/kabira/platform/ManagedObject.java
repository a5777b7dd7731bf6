// Stand-in for the platform (see stubs/ in the README): the live managed objects of this JVM, kept
// in memory. created and modified are host-side calls that stand for what the platform does on new
// and on a field write, since the stand-in has no bytecode enhancement.
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;
import com.kabira.store.Extent;
import com.kabira.store.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class ManagedObject {
    private static final List<Object> MEMORY = new ArrayList<>();
    private static final Set<Object> DELETED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static boolean isManagedClass(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.isAnnotationPresent(Managed.class)) {
                return true;
            }
        }
        return false;
    }

    /** Has the Extent notifiers of the type load, then returns the live objects of the type. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> extent(Class<T> type) {
        boolean all = type == ManagedObject.class;
        for (Extent<?> notifier : Extent.notifiers(all ? null : type.getName())) {
            ((Extent<Object>) notifier).extent((Class<Object>) type, LockMode.READLOCK);
        }
        List<T> result = new ArrayList<>();
        for (Object object : MEMORY) {
            if (all || type.isInstance(object)) {
                result.add((T) object);
            }
        }
        return result;
    }

    public static void delete(Object object) {
        Record<Object> notifier = notifier(object);
        if (notifier != null) {
            notifier.deleted(object);
        }
        drop(o -> o == object);
        DELETED.add(object);
    }

    public static boolean isEmpty(Object object) {
        return DELETED.contains(object);
    }

    /** Stand-in only: keeps a newly built object in memory. */
    public static void add(Object object) {
        MEMORY.add(object);
        Transaction.added(object);
    }

    /** Host side: what the platform does on new of an application object. */
    public static void created(Object object) {
        add(object);
        Record<Object> notifier = notifier(object);
        if (notifier != null) {
            notifier.created(object);
        }
    }

    /** Host side: what the platform does when a field of the object is written. */
    public static void modified(Object object) {
        Record<Object> notifier = notifier(object);
        if (notifier != null) {
            notifier.modified(object);
        }
    }

    @SuppressWarnings("unchecked")
    private static Record<Object> notifier(Object object) {
        return (Record<Object>) Record.notifier(object.getClass().getName());
    }

    static List<Object> memory() {
        return MEMORY;
    }

    static void drop(Predicate<Object> which) {
        MEMORY.removeIf(which);
    }
}
