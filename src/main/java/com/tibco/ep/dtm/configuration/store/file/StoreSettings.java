/*
 * Top-level store view that combines adapter capabilities, policies, per-record settings keyed by
 * name and the persistence adapter class; DerbyStore implements it.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.store.file.PersistenceAdapter;

import java.util.Map;

public interface StoreSettings extends Settings {

	public AdapterSettings getAdapterSettings();

	public Map<String, RecordSettings> getRecordSettings();

	public PolicySettings getPolicySettings();

	public Class<? extends PersistenceAdapter> getPersistenceAdapterClass();

}
