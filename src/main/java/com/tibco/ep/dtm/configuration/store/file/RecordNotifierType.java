/*
 * Kinds of record change a notifier can be built for; records enable all three by default.
 */
package com.tibco.ep.dtm.configuration.store.file;

public enum RecordNotifierType {
CREATE, DELETE, MODIFY;
}
