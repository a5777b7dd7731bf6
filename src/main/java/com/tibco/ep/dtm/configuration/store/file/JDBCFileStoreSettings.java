/*
 * Store settings that also expose the adapter settings as the JDBC file adapter type.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface JDBCFileStoreSettings extends StoreSettings {

	JDBCFileAdapterSettings getJDBCFileAdapterSettings();
}
