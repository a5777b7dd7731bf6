// Stand-in for the platform (see stubs/ in the README): lock modes; the stand-in takes no locks.
package com.kabira.platform;

public enum LockMode {
    READLOCK,
    WRITELOCK
}
