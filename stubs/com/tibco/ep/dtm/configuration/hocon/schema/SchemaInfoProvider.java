// Stand-in for the configuration parser (see stubs/ in the README): names the schema resources of
// a kind of configuration.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

public interface SchemaInfoProvider {
    Set<String> getSchemaResourcePaths();
}
