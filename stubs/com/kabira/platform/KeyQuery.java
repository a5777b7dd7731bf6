// Stand-in for the platform (see stubs/ in the README): a query over one key of a managed type,
// from @Key and @KeyList on the type and its superclasses. getSingleResult, getResults and, on the
// host side, getMinimumResult and getMaximumResult first hand the query to the Query notifier of
// the type and key, then search memory; results come in key order. getOrCreateSingleResult only
// searches memory, and builds the object when nothing matches.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.store.KeyField;
import com.kabira.store.Query;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Answers key queries against the objects held in ManagedObject memory through reflection:
 * defineQuery copies the conditions, and each result method first passes them to the type's Query
 * notifier, then scans memory, filters with matches and sorts by the key's fields, so objects that
 * a notifier loads are found by the same call. The lock mode only reaches the notifier, so no
 * object is locked here, unlike the platform, whose queries lock what they return in the given
 * mode.
 */
public class KeyQuery<T> {

    private interface Notification {
        void send(Query<Object> notifier, Class<Object> type, LockMode lockMode, ArrayList<KeyField> queryData);
    }

    private final Class<T> type;
    private final Key key;
    private ArrayList<KeyField> fields = new ArrayList<>();

    KeyQuery(Class<T> type, String keyName) {
        this.type = type;
        this.key = findKey(type, keyName);
    }

    public void defineQuery(KeyFieldValueList values) {
        fields = new ArrayList<>(values.fields);
    }

    public void defineQuery(KeyFieldValueRangeList values) {
        fields = new ArrayList<>(values.fields);
    }

    public T getSingleResult(LockMode lockMode) {
        notify(Query::query, lockMode);
        List<T> results = search();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<T> getResults(LockMode lockMode) {
        notify(Query::query, lockMode);
        return search();
    }

    /** Host side: the first match in key order. */
    public T getMinimumResult(LockMode lockMode) {
        notify(Query::queryMinimum, lockMode);
        List<T> results = search();
        return results.isEmpty() ? null : results.get(0);
    }

    /** Host side: the last match in key order. */
    public T getMaximumResult(LockMode lockMode) {
        notify(Query::queryMaximum, lockMode);
        List<T> results = search();
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields) {
        List<T> results = search();
        if (!results.isEmpty()) {
            return results.get(0);
        }
        try {
            T object = build();
            if (additionalFields != null) {
                for (KeyField field : additionalFields.fields) {
                    field(type, field.name).set(object, field.value);
                }
            }
            ManagedObject.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to build " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void notify(Notification notification, LockMode lockMode) {
        Query<?> notifier = Query.notifier(type.getName(), key.name());
        if (notifier != null) {
            notification.send((Query<Object>) notifier, (Class<Object>) type, lockMode, fields);
        }
    }

    @SuppressWarnings("unchecked")
    private List<T> search() {
        List<T> results = new ArrayList<>();
        for (Object object : ManagedObject.memory()) {
            if (type.isInstance(object) && matches(object)) {
                results.add((T) object);
            }
        }
        results.sort((a, b) -> {
            for (String name : key.fields()) {
                int comparison = compare(value(a, name), value(b, name));
                if (comparison != 0) {
                    return comparison;
                }
            }
            return 0;
        });
        return results;
    }

    private boolean matches(Object object) {
        for (KeyField field : fields) {
            Object value = value(object, field.name);
            boolean match;
            switch (field.comparisonOperator) {
            case EQ:
                match = Objects.deepEquals(value, field.value);
                break;
            case NEQ:
                match = !Objects.deepEquals(value, field.value);
                break;
            case GT:
                match = compare(value, field.value) > 0;
                break;
            case GTE:
                match = compare(value, field.value) >= 0;
                break;
            case LT:
                match = compare(value, field.value) < 0;
                break;
            default:
                match = compare(value, field.value) <= 0;
                break;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** Through the constructor whose parameters carry @KeyField, else the one that takes the key
     * values in key order, else the no-argument one, which is followed by setting the key fields. */
    private T build() throws ReflectiveOperationException {
        Map<String, Object> values = new HashMap<>();
        for (KeyField field : fields) {
            values.put(field.name, field.value);
        }
        Object[] inKeyOrder = Arrays.stream(key.fields()).map(values::get).toArray();
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            Parameter[] parameters = constructor.getParameters();
            if (parameters.length > 0 && Arrays.stream(parameters)
                    .allMatch(p -> p.isAnnotationPresent(com.kabira.platform.annotation.KeyField.class))) {
                return newInstance(constructor, Arrays.stream(parameters)
                        .map(p -> values.get(p.getAnnotation(com.kabira.platform.annotation.KeyField.class).fieldName()))
                        .toArray());
            }
        }
        for (Constructor<?> constructor : constructors) {
            if (takes(constructor.getParameterTypes(), inKeyOrder)) {
                return newInstance(constructor, inKeyOrder);
            }
        }
        T object = newInstance(type.getDeclaredConstructor());
        for (KeyField field : fields) {
            field(type, field.name).set(object, field.value);
        }
        return object;
    }

    private T newInstance(Constructor<?> constructor, Object... arguments) throws ReflectiveOperationException {
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance(arguments));
    }

    private static boolean takes(Class<?>[] parameterTypes, Object[] values) {
        if (parameterTypes.length != values.length) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            Class<?> parameterType = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            if (values[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : 0;
    }

    private static Object value(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + type.getName());
    }

    private static Key findKey(Class<?> type, String keyName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            List<Key> keys = new ArrayList<>(Arrays.asList(current.getAnnotationsByType(Key.class)));
            for (KeyList keyList : current.getAnnotationsByType(KeyList.class)) {
                keys.addAll(Arrays.asList(keyList.keys()));
            }
            for (Key key : keys) {
                if (key.name().equals(keyName)) {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException("No key " + keyName + " in " + type.getName());
    }
}
