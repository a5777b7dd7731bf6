package com.tibco.ep.dtm.store.file.derby;

/**
 * Database maintenance task.
 */
public enum StorageTask {
    /**
     * Create the database.
     */
    CREATE,
    /**
     * Purge the database.
     */
    PURGE,
    /**
     * Use existing DB without maintenance.
     */
    NOTHING
}
