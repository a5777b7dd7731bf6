// Stand-in for the platform (see stubs/ in the README): how a key field is compared in a query.
package com.kabira.platform;

public enum KeyComparisonOperator {
    EQ,
    NEQ,
    GT,
    GTE,
    LT,
    LTE
}
