/*
 * Base for persistence adapters. It keeps the meta container and the settings id read from the
 * store settings at construction, and it holds a lifecycle state that subclasses advance and
 * callers read through getAdapterState.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;

/**
 * Abstract persistence adapter.
 */
public abstract class AbstractPersistenceAdapter implements PersistenceAdapter {

	protected final MetaContainer metaContainer;
	protected final String settingsId;
	/**
	 * The field is volatile so a state written by one thread is seen by threads reading it through
	 * getAdapterState. Every adapter starts in INITIAL.
	 */
	protected volatile AdapterState state = AdapterState.INITIAL;

	/**
	 * Constructor.
	 * 
	 * @param storeSettings Settings.
	 * @param metaContainer Meta container.
	 * @throws ConfigurationException Configuration problem.
	 */
	public AbstractPersistenceAdapter(StoreSettings storeSettings, MetaContainer metaContainer)
			throws ConfigurationException {
		settingsId = storeSettings.getSettingsId();
		this.metaContainer = metaContainer;
	}

	@Override
	public AdapterState getAdapterState() {
		// Force fetch from memory
		return state;
	}

	@Override
	public MetaContainer getMetaContainer() {
		return metaContainer;
	}

}
