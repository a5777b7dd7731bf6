// Stand-in for the configuration parser (see stubs/ in the README): named values of one
// configuration type, in the order of their lines in the file.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;
import java.util.Set;

public class Map<T> {
    private final java.util.Map<String, Object> values = new LinkedHashMap<>();

    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        return values.entrySet();
    }

    void put(String name, Object value) {
        values.put(name, value);
    }
}
