/*
 * Declares how record metadata is obtained: from a Java type, policy settings, record name and
 * record settings, or just the Class for a name and settings. The nested builder's getters supply
 * every value RecordMeta's constructor copies, and RecordMeta assigns key aliases from the
 * identity key and key lists. So those getters must already return the keys when a RecordMeta is
 * made from the builder. The setters and the setup steps return the builder, so calls can be
 * chained.
 */
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.ChildClassPolicy;
import com.tibco.ep.dtm.configuration.store.file.DataExceedsMaxLengthPolicy;
import com.tibco.ep.dtm.configuration.store.file.PolicySettings;
import com.tibco.ep.dtm.configuration.store.file.RecordNotifierType;
import com.tibco.ep.dtm.configuration.store.file.RecordSettings;

import java.util.List;
import java.util.Map;

public interface RecordMetaFactory {
    /**
     * Collects type, settings, fields and keys; RecordMeta's constructor consumes it through the
     * getters declared here.
     */
    public interface RecordMetaBuilder {
        public Class<?> getType();

        public String getTypeName();

        public String getAlias();

        public RecordMetaBuilder setType(Class<?> type);

        public RecordMetaBuilder setTypeName(String typeName);

        public RecordMetaBuilder setRecordSettings(RecordSettings recordSettings);

        public RecordMetaBuilder setPolicySettings(PolicySettings policySettings);

        public Map<String, RecordFieldMeta> getFieldsByNameMap();

        public Map<String, RecordKeyMeta> getKeysByNameMap();

        /**
         * RecordMeta's comment on this field calls it the list of all unique secondary keys, used
         * for unique-field checks.
         */
        public List<RecordKeyMeta> getUniqueSecondaryKeysList();

        /**
         * Keys in this list get the IX_ alias prefix, after any UQ_ prefix from the unique list.
         */
        public List<RecordKeyMeta> getSecondaryKeys();

        public RecordFieldMeta[] getFieldsForUpdate();

        public ChildClassPolicy getChildClassPolicy();

        public boolean getBuildExtentNotifier();

        public boolean getBuildQueryNotifiers();

        public RecordNotifierType[] getBuildRecordNotifers();

        public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy();

        public long getDefaultCharacterLength();

        public long getDefaultBinaryLength();

        /**
         * Declared to throw ConfigurationException, as are setIdentityKey and build.
         */
        public RecordMetaBuilder intializeFieldsAndKeys() throws ConfigurationException;

        public RecordMeta build() throws ConfigurationException;

        public PolicySettings getPolicySettings();

        public RecordSettings getRecordSettings();

        public RecordFieldMeta[] getFields();

        public RecordMetaBuilder setIdentityKey() throws ConfigurationException;

        public RecordKeyMeta getIdentityKey();

        /**
         * RecordMeta reads getFieldsForUpdate, not this method.
         */
        public RecordFieldMeta[] getUpdateFields();

        public void orderFields();
    }

    /**
     * Getter for RecordMeta for a record.
     *
     * @param type
     * @param policySettings
     * @param recordName
     * @param recordSettings
     * @return A RecordMeta object that can be used to describe a record.
     * @throws ConfigurationException
     */
    public RecordMeta getRecordMeta(final Class<?> type, final PolicySettings policySettings, final String recordName,
            final RecordSettings recordSettings) throws ConfigurationException;

    /**
     * Getter for a class for the name and settings.
     *
     * @param recordName
     * @param recordSettings
     * @return The class for the record name
     * @throws ConfigurationException
     */
    public Class<?> getType(final String recordName, final RecordSettings recordSettings)
            throws ConfigurationException;

}
