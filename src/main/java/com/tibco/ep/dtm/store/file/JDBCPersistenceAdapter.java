package com.tibco.ep.dtm.store.file;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;

/**
 * Its settingsId is the key under which its ConnectionManager registers and looks itself up.
 */
public abstract class JDBCPersistenceAdapter extends AbstractPersistenceAdapter {

    public JDBCPersistenceAdapter(StoreSettings storeSettings, MetaContainer metaContainer) throws ConfigurationException {
        super(storeSettings, metaContainer);
    }

    @Override
    public abstract SQLHelper getSQLHelper();
    /**
     * makeNewConnection is used whenever no valid idle connection exists. ConnectionManager then
     * overrides its isolation and autocommit settings.
     */
    public abstract ConnectionManager getConnectionManager();
    

    /**
     * Create a new connection, the sub class will be able to preset
     * the correct settings.
     */
    @Override
    public abstract SqlConnection makeNewConnection();
    

    /**
     * Creates the initial bootstrap connection
     */
    @Override
    public abstract SqlConnection createFirstConnection();
}
