// Stand-in for the platform (see stubs/ in the README): key field values that a query must equal,
// or the other field values of an object that getOrCreateSingleResult builds.
package com.kabira.platform;

import com.kabira.store.KeyField;

import java.util.ArrayList;

public class KeyFieldValueList {
    final ArrayList<KeyField> fields = new ArrayList<>();

    public void add(String name, Object value) {
        fields.add(new KeyField(name, value, KeyComparisonOperator.EQ));
    }

    public void clear() {
        fields.clear();
    }
}
