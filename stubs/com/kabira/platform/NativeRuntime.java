// Stand-in for the platform (see stubs/ in the README). The stand-in makes no native objects, so
// every object reference is empty and there is nothing to delete. Only the unique-key query path
// reaches it, and JDBCRecordMeta turns that path off.
package com.kabira.platform;

public final class NativeRuntime {
    private NativeRuntime() {
    }

    public static boolean isEmpty(byte[] objectReference) {
        return true;
    }

    public static void deleteSMObject(byte[] objectReference) {
    }
}
