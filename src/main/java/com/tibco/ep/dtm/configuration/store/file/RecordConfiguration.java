/*
 * Per-record settings filled from configuration: the child-class and over-length policies,
 * identity key name, which notifiers to build, ignored query keys, default lengths, and field
 * settings keyed by field name. Policies start at DEFAULT and lengths at 0, unlike the concrete
 * values in PolicyConfiguration. getFieldSettings copies the parser's map into a standard
 * java.util.Map for callers of RecordSettings.
 */
package com.tibco.ep.dtm.configuration.store.file;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

import java.util.HashMap;

public class RecordConfiguration extends StoreConfiguration implements RecordSettings {

    private ChildClassPolicy childClassPolicy = ChildClassPolicy.DEFAULT;
    private String identityKeyName = "";
    private boolean buildExtentNotifier = true;
    /**
     * All three notifier types are enabled by default.
     */
    private RecordNotifierType[] buildRecordNotifers = {RecordNotifierType.CREATE, RecordNotifierType.DELETE, RecordNotifierType.MODIFY};
    private boolean buildQueryNotifiers = true;
    /**
     * Starts as an empty array, so no query keys are listed unless configuration supplies some.
     */
    private String[] ignoreQueryKeys = new String[0];
    private DataExceedsMaxLengthPolicy dataExceedsMaxLengthPolicy = DataExceedsMaxLengthPolicy.DEFAULT;
    private long characterLength = 0L;
    private long binaryLength = 0L;
    private Map<FieldConfiguration> fieldSettings = new Map<FieldConfiguration>();

    @Override
    public ChildClassPolicy getChildClassPolicy() {
        return childClassPolicy;
    }

    @Override
    public String getIdentityKeyName() {
        return identityKeyName;
    }

    @Override
    public boolean getBuildExtentNotifier() {
        return buildExtentNotifier;
    }

    @Override
    public RecordNotifierType[] getBuildRecordNotifers() {
        // Returns the internal array itself, so writing into the returned array changes this
        // record's setting.
        return buildRecordNotifers;
    }

    @Override
    public boolean getBuildQueryNotifiers() {
        return buildQueryNotifiers;
    }

    @Override
    public String[] getIgnoredQueryKeys() {
        return ignoreQueryKeys;
    }

    @Override
    public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy() {
        return dataExceedsMaxLengthPolicy;
    }

    @Override
    public long getDefaultCharacterLength() {
        // Comes from the characterLength field, which is 0 unless configured.
        return characterLength;
    }

    @Override
    public long getDefaultBinaryLength() {
        return binaryLength;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public java.util.Map<String, FieldSettings> getFieldSettings() {
        // Because this object is deserialized from our version of map, it will not be a JRE Map implementation
        java.util.Map<String, FieldSettings> jreMap = new HashMap<String, FieldSettings>();
        // Copies the entries into a new HashMap on each call; a value that is not a FieldSettings
        // throws ClassCastException at this cast.
        for (java.util.Map.Entry<String,Object> ent : fieldSettings.entrySet()) {
            jreMap.put(ent.getKey(), (FieldSettings) ent.getValue());
        }

        return jreMap;
    }

}
