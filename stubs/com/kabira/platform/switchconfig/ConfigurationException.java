// Stand-in for the platform (see stubs/ in the README): a configuration is rejected.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
