// Stand-in for the platform (see stubs/ in the README): key field values with the operator that
// each is compared with.
package com.kabira.platform;

import com.kabira.store.KeyField;

import java.util.ArrayList;

public class KeyFieldValueRangeList {
    final ArrayList<KeyField> fields = new ArrayList<>();

    public void add(String name, Object value, KeyComparisonOperator comparisonOperator) {
        fields.add(new KeyField(name, value, comparisonOperator));
    }
}
