/*
 * Checks a JDBC file adapter's settings and throws a ConfigurationException naming the settings id
 * and the first rule broken. The checks run in a fixed order: settings present, dbName non-null,
 * non-empty and parseable as a filesystem path, user and password non-null, and finally a
 * non-empty password whenever a user is given.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.kabira.platform.switchconfig.ConfigurationException;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public final class ConfigurationValidator {

	/**
	 * Only static use is intended; the constructor throws, so even reflective instantiation fails.
	 */
	private ConfigurationValidator() {
		throw new AssertionError("Instances of ConfigurationValidator are not supported");
	}


	public static void validateJDBCFileAdapterSettings(JDBCFileAdapterSettings jdbcFileAdapterSettings)
		throws ConfigurationException {
		if (jdbcFileAdapterSettings == null) {
			throw new ConfigurationException("JDBCFileAdapterSettings are null");
		}
		// For example, settings with id g:1 and a null user produce "JDBCFileAdapterSettings g:1
		// has null user".
		String baseErrorFormat = "JDBCFileAdapterSettings %1$s has %2$s";
		if (jdbcFileAdapterSettings.getDbName() == null) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(), "null dbName"));
		}
		if (jdbcFileAdapterSettings.getDbName().isEmpty()) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(), "empty dbName"));
		}

		try {
			// Only the parse matters: the resulting path is discarded and the file does not have
			// to exist.
			Paths.get(jdbcFileAdapterSettings.getDbName());
		} catch (InvalidPathException ipe) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(),
					"dbName that can not be converted into path:" + ipe.getMessage()), ipe);
		}
		if (jdbcFileAdapterSettings.getUser() == null) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(), "null user"));
		}
		if (jdbcFileAdapterSettings.getPassword() == null) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(),
					"null password"));
		}
		// The null checks above make these isEmpty calls safe from NullPointerException; an empty
		// user with an empty password passes, and only a non-empty user requires a non-empty
		// password.
		if (!jdbcFileAdapterSettings.getUser().isEmpty() && jdbcFileAdapterSettings.getPassword().isEmpty()) {
			throw new ConfigurationException(String.format(baseErrorFormat, jdbcFileAdapterSettings.getSettingsId(),
					"empty password but provided a user"));
		}
	}
}
