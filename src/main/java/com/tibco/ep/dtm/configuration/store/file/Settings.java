/*
 * Root interface: every settings object exposes an id, which ConfigurationValidator uses in its
 * error messages.
 */
package com.tibco.ep.dtm.configuration.store.file;

public interface Settings {

	public String getSettingsId();
}
