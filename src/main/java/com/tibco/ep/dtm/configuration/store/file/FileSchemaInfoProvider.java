package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows the file store configuration to provide a set of resource paths that can be used to create a final validation schema.
 *
 */
public class FileSchemaInfoProvider implements SchemaInfoProvider {

    /**
     * Return a set of resource paths used to provide a schema to validate the configuration.
     *
     */
    @Override
    public Set<String> getSchemaResourcePaths() {
        // Returns a new, empty, mutable set, so this provider adds no schema paths.
        return new HashSet<String>();
    }

}
