/*
 * Listens for configuration versions of the store policy type and, only while switched on, turns
 * their lifecycle into persistence adapter calls. Audits of a load, activation or replacement
 * fetch the adapter for the version's store settings and verify its storage. Activation starts the
 * adapter, deactivation shuts it down, and replacement does both in that order. The flag is
 * switched by activateListener and deactivateListener: switching on replays every existing version
 * of the type, and switching off shuts down all adapters. While the flag is off, each callback
 * only logs at trace level.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.store.file.JDBCFileStoreSettings;
import com.tibco.ep.dtm.configuration.store.file.PolicyConfiguration;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationNotifier extends ConfigurationListener {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationNotifier.class);    
    /**
     * This is a plain field changed only through activateListener and deactivateListener, and
     * every lifecycle callback checks it before doing anything.
     */
    private boolean isActiveListener = false;
    private final String engineName = System.getProperty("com.kabira.platform.engine.name");
    
    public ConfigurationNotifier() {
        // Registers for the configuration type named by the package of PolicyConfiguration, which
        // is the same string intializeConfigurations compares against each version's groupKindId.
        super(PolicyConfiguration.class.getPackage().getName());
        LOG.debug("ConfigurationNotifier created for Engine:{}", engineName);
    }

    @Override
    public void activated(Version version) {
        if (isActiveListener) {
            LOG.debug("Activated Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
            JDBCFileStoreSettings                                               storeSettings = null;
            
            // Obtain the Store from the version
            for (final Config config : version.getConfigs()) {
                // Scans every config and keeps the last StoreSettings found, cast to the JDBC
                // settings type. Its settings id must name an adapter the manager already holds,
                // as the assertion below expects.
                if (StoreSettings.class.isAssignableFrom(config.getClass())) {
                    storeSettings = (JDBCFileStoreSettings)config;
                }
            }
            assert storeSettings != null : "No Store Settings found for " + version.groupId + ":" + version.versionId;
            
            PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(storeSettings.getSettingsId());
            assert adapter != null: "No adapter for " + storeSettings.getSettingsId();
            
            // Starting the adapter is the only action taken on activation. In
            // intializeConfigurations, auditActivate runs just before this for each active
            // version.
            adapter.startup();
        }
        else {
            LOG.trace("Ignoring activated for Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
        }
    }

    @Override
    public void auditActivate(Version version) throws ConfigurationException {
        if (isActiveListener) {
            LOG.debug("AuditActivate Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
            auditConfigVersion(version);
        }
        else {
            LOG.trace("Ignoring auditActivate for Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
        }
    }

    @Override
    public void auditLoad(Version version) throws ConfigurationException {
        if (isActiveListener) {
            LOG.debug("AuditLoad Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
            auditConfigVersion(version);
        }
        else {
            LOG.trace("Ignoring auditLoad for Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
        }
    }

    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        if (isActiveListener) {
            LOG.debug("AuditReplace Engine:{} Configurations Deactivated Type:{}, Name:{}, Version:{} Activated Type:{}, Name:{}, Version:{}", engineName, deactivating.groupKindId, deactivating.groupId, deactivating.versionId, activating.groupKindId, activating.groupId, activating.versionId);
            // Only the incoming version is audited. The outgoing one is untouched until replaced
            // shuts down its adapter.
            auditConfigVersion(activating);
        }
        else {
            LOG.trace("Ignoring auditReplace Engine:{} Configurations Deactivated Type:{}, Name:{}, Version:{} Activated Type:{}, Name:{}, Version:{}", engineName, deactivating.groupKindId, deactivating.groupId, deactivating.versionId, activating.groupKindId, activating.groupId, activating.versionId);
        }
    }

    @Override
    public void deactivated(Version version) {
        if (isActiveListener) {
            LOG.debug("Deactivated Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
            
            // Obtain the Store from the version
            String settingsId = getStoreSettingsIdFromVersion(version);
            
            // The adapter is found by a key built from the version's name and version id rather
            // than by reading the version's configs.
            PersistenceAdapterManager.shutdownAdapter(settingsId);
        }
        else {
            LOG.trace("Ignoring deactivated for Engine:{} Configuration Type:{}, Name:{}, Version:{}", engineName, version.groupKindId, version.groupId, version.versionId);
        }
    }

    @Override
    public void replaced(Version deactivating, Version activating) {
        if (isActiveListener) {
            LOG.debug("Replaced Engine:{} Configurations Deactivated Type:{}, Name:{}, Version:{} Activated Type:{}, Name:{}, Version:{}", engineName, deactivating.groupKindId, deactivating.groupId, deactivating.versionId, activating.groupKindId, activating.groupId, activating.versionId);
            // The order matters: the old version's adapter is shut down before the new one's is
            // started, so this call never has both running at once.
            deactivated(deactivating);
            activated(activating);
        }
        else {
            LOG.trace("Ignoring replaced Engine:{} Configurations Deactivated Type:{}, Name:{}, Version:{} Activated Type:{}, Name:{}, Version:{}", engineName, deactivating.groupKindId, deactivating.groupId, deactivating.versionId, activating.groupKindId, activating.groupId, activating.versionId);
        }
    }
    
    
    private void auditConfigVersion(Version version) throws ConfigurationException {        
        // Obtain the Store from the version
        final StoreSettings storeSettings = getStoreSettingsFromVersion(version);

        // Takes the adapter for these settings from the manager before checking that its storage
        // is usable.
        final PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(storeSettings);

        try {
            adapter.verifyStorage();
        } catch (ConfigurationException e) {
            // A version that fails its audit keeps no adapter, so a later load of the same name and
            // version builds its own from its own settings.
            PersistenceAdapterManager.shutdownAdapter(storeSettings.getSettingsId());
            // The exception is rethrown after cleanup so the audit still fails for the caller.
            throw e;
        }
    }
    
    private String getStoreSettingsIdFromVersion(Version version) {
        // For example, a version named orders with version id 2 gives the key orders:2.
        return version.groupId + ":" + version.versionId;
    }
    
    private StoreSettings getStoreSettingsFromVersion(Version version) throws ConfigurationException {
        Config[] configs = version.getConfigs();
        StoreSettings storeSettings = null;
        
        int                                   storeSettingsCount = 0;            
        for (final Config configCandidate : configs) {
            if (StoreSettings.class.isAssignableFrom(configCandidate.getClass())) {
                storeSettingsCount++;
                storeSettings = (StoreSettings)configCandidate;
            }
        }
        
        // Zero store settings fails with the count message. More than one is accepted and the last
        // one found is returned, provided the first config is a StoreSettings. A nonzero count
        // also means configs is not empty, so configs[0] below stays in bounds.
        if (storeSettingsCount==0) {
            throw new ConfigurationException(buildAuditConfigBadConfigCountMessage(version));                        
        }        
        // the first config in this version must be a StoreSettings
        final Config config = configs[0];                        
        if (!StoreSettings.class.isAssignableFrom(config.getClass())) {
            throw new ConfigurationException(buildAuditConfigBadConfigUnknownConfigClass(version, config));
        }
        
        return storeSettings;
    }
    
    boolean isActiveListener() {
        LOG.trace("ConfigurationNotifier.isActiveListener() Node:{}, Engine:{}, ActiveListner:{}", System.getProperty("com.kabira.platform.node.name"), System.getProperty("com.kabira.platform.engine.name"), isActiveListener);
        return isActiveListener;
    }
    void activateListener() throws ConfigurationException {
        assert isActiveListener == false;
        // The flag is set before existing versions are replayed, because the audit and activation
        // callbacks that the replay calls do nothing while it is false.
        isActiveListener = true;
        LOG.debug("ConfigurationNotifier.activateListener() Node:{}, Engine:{}, ActiveListner:{}", System.getProperty("com.kabira.platform.node.name"), System.getProperty("com.kabira.platform.engine.name"), isActiveListener);
        intializeConfigurations();
    }
    void deactivateListener() {
        assert isActiveListener == true;
        // The flag is cleared first so callbacks arriving during shutdown are ignored, then every
        // adapter is shut down whatever version it came from.
        isActiveListener = false;
        LOG.debug("ConfigurationNotifier.deactivateListener() Node:{}, Engine:{}, ActiveListner:{}", System.getProperty("com.kabira.platform.node.name"), System.getProperty("com.kabira.platform.engine.name"), isActiveListener);
        // Shutdown all Adapters
        PersistenceAdapterManager.shutdownAllAdapters();
    }
    
    String buildAuditConfigBadConfigCountMessage(Version version) {
        // The number shown is the total config count of the version, for example 0 for a version
        // with no configs.
        return String.format("Configuration Name:%1$s Version:%2$s Type:%3$s contains %4$d Config(s) when 1 was expected", version.groupId, version.versionId, version.groupKindId, version.getConfigs().length);
    }
    
    String buildAuditConfigBadConfigUnknownConfigClass(Version version, Config config) {
        // Argument 5 is the class actually found and argument 4 is StoreSettings, so the message
        // names the found class before the expected one.
        return String.format("Configuration Name:%1$s Version:%2$s Type:%3$s contains %5$s which is not assignable from %4$s", version.groupId, version.versionId, version.groupKindId, StoreSettings.class.getName(), config.getClass().getName());
    }

    /**
     * Walks every Version in the extent and skips other configuration types. Active versions get
     * the activation audit and then activation, and all others get only the load audit. A failing
     * audit throws out of the loop, leaving later versions unprocessed and the flag still set.
     */
    private final void intializeConfigurations() throws ConfigurationException {
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.groupKindId.equals(PolicyConfiguration.class.getPackage().getName())) {
                if (version.state.equals(Version.State.Active)) {
                    auditActivate(version);
                    activated(version);
                }
                else {
                    auditLoad(version);
                }
                LOG.debug("ConfigurationNotifier processed existing configuration type:{} name:{} version:{} state:{}", version.groupKindId, version.groupId, version.versionId, version.state);
            }            
        }
    }

}
