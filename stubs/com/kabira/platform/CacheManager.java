// Stand-in for the platform (see stubs/ in the README): named caches of types. When a transaction
// commits, the objects whose type is in an enabled cache of size 0 leave memory without notice, so
// that later extents and queries load them back through the notifiers.
package com.kabira.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CacheManager {
    private static final Map<String, Cache> CACHES = new HashMap<>();

    private CacheManager() {
    }

    public static Cache getOrCreateCache(String name) {
        return CACHES.computeIfAbsent(name, n -> new Cache());
    }

    static void flush() {
        ManagedObject.drop(object -> {
            for (Cache cache : CACHES.values()) {
                if (cache.enabled && cache.sizeBytes == 0 && cache.types.contains(object.getClass().getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    public static final class Cache {
        private final Set<String> types = new HashSet<>();
        private boolean enabled;
        private long sizeBytes = Long.MAX_VALUE;

        private Cache() {
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        public void setSizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
        }

        public void addType(String typeName) {
            types.add(typeName);
        }
    }
}
