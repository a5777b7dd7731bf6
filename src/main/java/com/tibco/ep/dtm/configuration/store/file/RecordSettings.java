/*
 * Read-only view of one record's settings. Its field settings are a standard java.util.Map keyed
 * by field name, which RecordConfiguration builds by copying from the parser's map.
 */
package com.tibco.ep.dtm.configuration.store.file;

import java.util.Map;

public interface RecordSettings extends Settings {
    public ChildClassPolicy getChildClassPolicy();
    public String getIdentityKeyName();
    public boolean getBuildExtentNotifier();
    public RecordNotifierType[] getBuildRecordNotifers();
    public boolean getBuildQueryNotifiers();
    public String[] getIgnoredQueryKeys();
    public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy();
    public long getDefaultCharacterLength();
    public long getDefaultBinaryLength();
    public Map<String, FieldSettings> getFieldSettings();
}
