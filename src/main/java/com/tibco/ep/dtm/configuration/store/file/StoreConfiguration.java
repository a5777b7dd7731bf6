/*
 * Base class for parsed store settings; it builds the settings id by joining the inherited group
 * and version with a colon, so group g with version 1 gives g:1.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

public abstract class StoreConfiguration extends Configuration implements Settings {

	@Override
	public String getSettingsId() {
		return groupId + ":" + versionId;
	}
}
