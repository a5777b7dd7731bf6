/*
 * Field serialization choices; the Derby adapter accepts only BINARY and BLOB.
 */
package com.tibco.ep.dtm.configuration.store.file;

public enum SerializationStrategy {
    DEFAULT,
    STRING,
    CLOB,
    BINARY,
    BLOB;
}
