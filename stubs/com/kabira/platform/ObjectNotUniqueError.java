// Stand-in for the platform (see stubs/ in the README): a second object with the same unique key.
// The stand-in never raises it.
package com.kabira.platform;

public class ObjectNotUniqueError extends Error {
    private static final long serialVersionUID = 1L;
}
