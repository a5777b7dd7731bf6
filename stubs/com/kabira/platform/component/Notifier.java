// Stand-in for the platform (see stubs/ in the README): hears a component start and stop. start
// and stop are host-side calls that play the platform's part, each in a transaction.
package com.kabira.platform.component;

import com.kabira.platform.Transaction;

public abstract class Notifier {

    protected void preConfigurationInitialize() throws ComponentException {
    }

    protected void postConfigurationTerminate() {
    }

    /** Host side: builds the notifier and starts its component. */
    public static <N extends Notifier> N start(Class<N> type) throws ComponentException {
        N notifier;
        try {
            notifier = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ComponentException("Unable to build " + type.getName(), e);
        }
        Transaction.execute("start " + type.getName(), notifier::preConfigurationInitialize);
        return notifier;
    }

    /** Host side: stops the notifier's component. */
    public static void stop(Notifier notifier) {
        Transaction.execute("stop " + notifier.getClass().getName(), notifier::postConfigurationTerminate);
    }
}
