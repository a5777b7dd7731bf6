/*
 * Persistent record, unique per node name, component name and engine name, that owns one
 * ConfigurationNotifier for a store engine. The constructor creates the notifier. The
 * package-level static methods take an instance and forward to its private pinned methods, which
 * activate or deactivate the notifier's listener. A ConfigurationException raised during
 * activation passes back to the caller.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.internal.Pinned;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.ConfigurationException;

/**
 * Manages the ConfigurationNotifier for a given store.
 *
 *
 */
@Managed
@Key(name = "ByNodeComponentEngine", fields = { "nodeName", "componentName", "engineName" }, unique = true, ordered = true, mutable = false)
public class ManagedConfigurationNotifier {

    final String nodeName;

    final String componentName;

    final String engineName;

    
    public ManagedConfigurationNotifier(@KeyField(fieldName = "nodeName") String nodeName,
            @KeyField(fieldName = "componentName") String componentName,
            @KeyField(fieldName = "engineName") String engineName) {

        this.nodeName = nodeName;
        this.componentName = componentName;
        this.engineName = engineName;
        // The notifier is created once here and no other code assigns the field, so activation and
        // deactivation act on the same instance.
        this.configurationNotifer = new ConfigurationNotifier();
    }

    // Static entry point: it asserts the record is not null and calls the instance method, passing
    // any ConfigurationException through unchanged.
    static void activateConfigurationListener(ManagedConfigurationNotifier mcn) throws ConfigurationException {
        assert (mcn != null);
        mcn.activateConfigurationListener();
    }

    @Pinned
    private void activateConfigurationListener() throws ConfigurationException {
        assert (this.configurationNotifer != null);
        configurationNotifer.activateListener();
    }

    static void deactivateConfigurationListener(ManagedConfigurationNotifier mcn) {
        assert (mcn != null);
        mcn.deactivateConfigurationListener();
    }

    @Pinned
    private void deactivateConfigurationListener() {
        assert (this.configurationNotifer != null);
        configurationNotifer.deactivateListener();
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getEngineName() {
        return this.engineName;
    }

    public ConfigurationNotifier getConfigurationNotifer() {
        return this.configurationNotifer;
    }

    private ConfigurationNotifier configurationNotifer;
}
