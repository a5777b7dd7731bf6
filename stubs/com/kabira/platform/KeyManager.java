// Stand-in for the platform (see stubs/ in the README): makes key queries over a managed type.
package com.kabira.platform;

public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<>(type, keyName);
    }

    @SuppressWarnings("unchecked")
    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        try {
            return new KeyQuery<>((Class<T>) Class.forName(typeName), keyName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown type " + typeName, e);
        }
    }
}
