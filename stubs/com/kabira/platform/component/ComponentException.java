// Stand-in for the platform (see stubs/ in the README): a component failed to start.
package com.kabira.platform.component;

public class ComponentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
