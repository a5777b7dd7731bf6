/*
 * Adds a database name and credentials to the adapter capabilities; ConfigurationValidator checks
 * these three values.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface JDBCFileAdapterSettings extends AdapterSettings {

	public String getDbName();
	public String getPassword();
	public String getUser();
}
