// Stand-in for the platform (see stubs/ in the README): one transaction at a time, no locks.
// After run returns, every TransactionNotifier that joined is prepared, then committed, then the
// zero-size caches are flushed. If run or a prepare throws, every one is rolled back, the objects
// that the transaction added to memory are dropped, and the exception goes on to the caller. A
// transaction begun inside another runs on its own and ends before it.
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;

public abstract class Transaction {

    public enum IsolationLevel {
        SERIALIZABLE,
        READ_COMMITTED_SNAPSHOT
    }

    public static class Properties {
        private IsolationLevel isolationLevel = IsolationLevel.SERIALIZABLE;

        public IsolationLevel getIsolationLevel() {
            return isolationLevel;
        }

        public void setIsolationLevel(IsolationLevel isolationLevel) {
            this.isolationLevel = isolationLevel;
        }
    }

    public static final class Identifier {
        private final String name;

        private Identifier(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Host side: work that a transaction runs, which may throw a checked exception. */
    public interface Work<E extends Exception> {
        void run() throws E;
    }

    private static Transaction active;
    private static int count;

    private final Identifier identifier;
    private final List<TransactionNotifier> notifiers = new ArrayList<>();
    private final List<Object> added = new ArrayList<>();
    private Properties properties;

    public Transaction(String name) {
        identifier = new Identifier(name + "#" + ++count);
    }

    protected abstract void run();

    public final void execute() {
        execute(new Properties());
    }

    public final void execute(Properties transactionProperties) {
        perform(transactionProperties, this::run);
    }

    /** Host side: runs work in a new transaction and lets its exception through. */
    public static <E extends Exception> void execute(String name, Work<E> work) throws E {
        Transaction transaction = new Transaction(name) {
            @Override
            protected void run() {
            }
        };
        transaction.perform(new Properties(), work);
    }

    private <E extends Exception> void perform(Properties transactionProperties, Work<E> work) throws E {
        properties = transactionProperties;
        Transaction outer = active;
        active = this;
        try {
            try {
                work.run();
                for (int i = 0; i < notifiers.size(); i++) {
                    notifiers.get(i).onPrepare();
                }
            } catch (Throwable t) {
                for (int i = 0; i < notifiers.size(); i++) {
                    notifiers.get(i).onRollback();
                }
                ManagedObject.drop(object -> added.stream().anyMatch(a -> a == object));
                throw t;
            }
            for (int i = 0; i < notifiers.size(); i++) {
                notifiers.get(i).onCommit();
            }
            CacheManager.flush();
        } finally {
            active = outer;
        }
    }

    public static boolean isActive() {
        return active != null;
    }

    public static Identifier getIdentifier() {
        return active.identifier;
    }

    public static Properties getActiveTransactionProperties() {
        return active.properties;
    }

    /** Stand-in only: a notifier joins the current transaction. */
    public static void join(TransactionNotifier notifier) {
        active.notifiers.add(notifier);
    }

    /** Stand-in only: an object that the current transaction, if any, added to memory. */
    static void added(Object object) {
        if (active != null) {
            active.added.add(object);
        }
    }
}
