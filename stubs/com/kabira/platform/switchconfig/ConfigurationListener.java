// Stand-in for the platform (see stubs/ in the README): hears the audits and state changes of the
// configuration versions of one kind. It is kept in memory from when it is built.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;

public abstract class ConfigurationListener {
    final String groupKindId;

    protected ConfigurationListener(String groupKindId) {
        this.groupKindId = groupKindId;
        ManagedObject.add(this);
    }

    public void auditLoad(Version version) throws ConfigurationException {
    }

    public void auditActivate(Version version) throws ConfigurationException {
    }

    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
    }

    public void activated(Version version) {
    }

    public void replaced(Version deactivating, Version activating) {
    }

    public void deactivated(Version version) {
    }
}
