/*
 * Top-level Derby store configuration: it ties together the adapter connection settings, the
 * store-wide policies and per-record settings keyed by name, and reports DerbyAdapter as its
 * persistence adapter class.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;

import java.util.HashMap;

public class DerbyStore extends StoreConfiguration implements
		JDBCFileStoreSettings {

	/**
	 * getAdapterSettings and getJDBCFileAdapterSettings both return this one object.
	 */
	private DerbyAdapterConfiguration databaseConnection;
	private PolicyConfiguration storeSettings;

	/**
	 * Parser map whose values are expected to be RecordConfiguration instances; getRecordSettings
	 * casts each value to RecordSettings.
	 */
	private Map<RecordConfiguration> typeSettings = new Map<RecordConfiguration>();

	@Override
	public AdapterSettings getAdapterSettings() {
		return databaseConnection;
	}

	@Override
	public JDBCFileAdapterSettings getJDBCFileAdapterSettings() {
		return databaseConnection;
	}

	@Override
	public PolicySettings getPolicySettings() {
		return storeSettings;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public java.util.Map<String, RecordSettings> getRecordSettings() {
	    // Because this object is deserialized from our version of map, it will not be a JRE Map implementation
	    java.util.Map<String, RecordSettings> jreMap = new HashMap<String, RecordSettings>();
        // Builds a new HashMap on each call, so adding or removing entries in the result leaves
        // typeSettings unchanged, though the record objects themselves are shared.
        for (java.util.Map.Entry<String,Object> ent : typeSettings.entrySet()) {
            jreMap.put(ent.getKey(), (RecordSettings) ent.getValue());
        }

        return jreMap;
	}

	@Override
	public Class<? extends PersistenceAdapter> getPersistenceAdapterClass() {
		return DerbyAdapter.class;
	}


}
