// Stand-in for the platform (see stubs/ in the README): one field of a key query, as a Query
// notifier receives it.
package com.kabira.store;

import com.kabira.platform.KeyComparisonOperator;

public class KeyField {
    public final String name;
    public final Object value;
    public final KeyComparisonOperator comparisonOperator;

    public KeyField(String name, Object value, KeyComparisonOperator comparisonOperator) {
        this.name = name;
        this.value = value;
        this.comparisonOperator = comparisonOperator;
    }
}
