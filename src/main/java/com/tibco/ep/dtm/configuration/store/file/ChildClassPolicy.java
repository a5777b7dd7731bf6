/*
 * Child-class policies; records start at DEFAULT, while the store-wide policy starts at IGNORE.
 */
package com.tibco.ep.dtm.configuration.store.file;

public enum ChildClassPolicy {
   IGNORE,
   PERSIST,
   DEFAULT;
}
