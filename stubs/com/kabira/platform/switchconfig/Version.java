// Stand-in for the platform (see stubs/ in the README): one loaded version of a named
// configuration, kept in memory. load, activate and deactivate are host-side calls that play the
// platform's part, each in a transaction, telling every live ConfigurationListener of the kind.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Version {

    public enum State {
        Inactive,
        Active
    }

    public final String groupKindId;
    public final String groupId;
    public final String versionId;
    public State state = State.Inactive;
    private final Config[] configs;

    private Version(String groupKindId, String groupId, String versionId, Config[] configs) {
        this.groupKindId = groupKindId;
        this.groupId = groupId;
        this.versionId = versionId;
        this.configs = configs;
        ManagedObject.add(this);
    }

    public Config[] getConfigs() {
        return configs;
    }

    /** Host side: loads a HOCON file of name, version, type and configuration; a rejected load
     * leaves no version. */
    public static Version load(File file) throws ConfigurationException {
        com.typesafe.config.Config hocon = ConfigFactory.parseFile(file).resolve();
        String type = hocon.getString("type");
        String name = hocon.getString("name");
        String version = hocon.getString("version");
        Config[] configs = Configuration.bind(type, hocon.getObject("configuration"), name, version);
        Version[] loaded = new Version[1];
        Transaction.execute("load " + name, () -> {
            loaded[0] = new Version(type, name, version, configs);
            for (ConfigurationListener listener : listeners(type)) {
                listener.auditLoad(loaded[0]);
            }
        });
        return loaded[0];
    }

    /** Host side: activates this version, replacing the active version of the same name if any. */
    public void activate() throws ConfigurationException {
        Transaction.execute("activate " + groupId, () -> {
            Version old = null;
            for (Version candidate : ManagedObject.extent(Version.class)) {
                if (candidate != this && candidate.state == State.Active && candidate.groupKindId.equals(groupKindId)
                        && candidate.groupId.equals(groupId)) {
                    old = candidate;
                }
            }
            for (ConfigurationListener listener : listeners(groupKindId)) {
                if (old == null) {
                    listener.auditActivate(this);
                } else {
                    listener.auditReplace(old, this);
                }
            }
            if (old != null) {
                old.state = State.Inactive;
            }
            state = State.Active;
            for (ConfigurationListener listener : listeners(groupKindId)) {
                if (old == null) {
                    listener.activated(this);
                } else {
                    listener.replaced(old, this);
                }
            }
        });
    }

    /** Host side: deactivates this version. */
    public void deactivate() {
        Transaction.execute("deactivate " + groupId, () -> {
            for (ConfigurationListener listener : listeners(groupKindId)) {
                listener.deactivated(this);
            }
            state = State.Inactive;
        });
    }

    private static List<ConfigurationListener> listeners(String groupKindId) {
        List<ConfigurationListener> result = new ArrayList<>();
        for (ConfigurationListener listener : ManagedObject.extent(ConfigurationListener.class)) {
            if (listener.groupKindId.equals(groupKindId)) {
                result.add(listener);
            }
        }
        return result;
    }
}
