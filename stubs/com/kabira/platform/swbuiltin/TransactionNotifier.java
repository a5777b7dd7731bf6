// Stand-in for the platform (see stubs/ in the README): joins the current transaction when built
// and hears how it ends.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

public abstract class TransactionNotifier {

    protected TransactionNotifier() {
        Transaction.join(this);
    }

    public void onPrepare() {
    }

    public void onCommit() {
    }

    public void onRollback() {
    }
}
