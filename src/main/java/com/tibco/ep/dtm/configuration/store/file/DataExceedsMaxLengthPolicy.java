/*
 * Choices for data longer than its configured length; records start at DEFAULT, while the
 * store-wide policy starts at ERROR.
 */
package com.tibco.ep.dtm.configuration.store.file;

public enum DataExceedsMaxLengthPolicy {
    ERROR, WARN, TRUNCATE, DEFAULT;
  
}
