package com.tibco.ep.dtm.store.file;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Keeps track of shared TIBCO ActiveMatrix Service Engines for a given node -
 * exactly one ActiveMatrix Service Engine owns a given storage at any given
 * time
 *
 *
 */
@Managed
@Key(name = "ByNodeComponent", fields = { "nodeName", "componentName" }, unique = true, ordered = false, mutable = false)
public class ManagedComponentSingleton {

    private final String nodeName;

    private final String componentName;

    // Null until an engine is assigned. This is the only mutable field because the key fields are
    // immutable.
    private String activeEngine;

    // The node and component pair is a unique key, so there is at most one instance per component
    // on a node.
    public ManagedComponentSingleton(@KeyField(fieldName = "nodeName") String nodeName,
            @KeyField(fieldName = "componentName") String componentName) {
        this.nodeName = nodeName;
        this.componentName = componentName;
        this.activeEngine = null;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public String getActiveEngine() {
        return this.activeEngine;
    }

    public void setActiveEngine(String activeEngine) {
        this.activeEngine = activeEngine;
    }
}
