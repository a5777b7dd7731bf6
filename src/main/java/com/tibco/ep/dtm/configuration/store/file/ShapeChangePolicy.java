/*
 * Responses to a changed record shape; the store-wide policy defaults to ERROR.
 */
package com.tibco.ep.dtm.configuration.store.file;

public enum ShapeChangePolicy {
   ERROR,
   PURGE;
}
