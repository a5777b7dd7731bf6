/*
 * Holds the mapping metadata for one record type, copied from a
 * RecordMetaFactory.RecordMetaBuilder in the constructor: type, alias, notifier and length/policy
 * settings, fields, identity key, secondary keys and name lookup maps. After the copy, the
 * constructor stamps every key with an alias made from a prefix plus this record's alias. Callers
 * then use the field and key lookups to tell whether a field, or a key-based query, is covered by
 * a unique key. The two native-object methods throw here, so a record that needs them must be a
 * subclass that overrides them.
 */
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.configuration.store.file.ChildClassPolicy;
import com.tibco.ep.dtm.configuration.store.file.DataExceedsMaxLengthPolicy;
import com.tibco.ep.dtm.configuration.store.file.RecordNotifierType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordMeta {
    private final String alias;
    private final boolean buildExtentNotifier;
    private final boolean buildQueryNotifiers;
    /**
     * An empty array means no record notifiers were asked for, which counts toward isPersisted.
     */
    private final RecordNotifierType[] buildRecordNotifers;
    private final ChildClassPolicy childClassPolicy;
    private final DataExceedsMaxLengthPolicy dataExceedsMaxLengthPolicy;
    private final long defaultBinaryLength;
    private final long defaultCharacterLength;
    private final RecordFieldMeta[] fields;
    private final RecordKeyMeta identityKey;
    private final Map<String, RecordFieldMeta> fieldsByName;

    /**
     * This list contains *all* unique secondary keys. It is used for unique field detection.
     */
    private final List<RecordKeyMeta> uniqueSecondaryKeys;

    private final List<RecordKeyMeta> secondaryKeys;
    private final RecordFieldMeta[] fieldsForUpdate;
    /**
     * Looked up by isUniqueKeyQuery; unknown key names give null there, which makes the query
     * non-unique.
     */
    private final Map<String, RecordKeyMeta> keysByName;
    private final Class<?> type;
    private final String typeName;

    /**
     * Each value comes from the builder's getters, so the builder must have its fields and keys
     * fully set up before this runs.
     */
    public RecordMeta(RecordMetaFactory.RecordMetaBuilder builder) throws ConfigurationException {
        this.type = builder.getType();
        this.typeName = builder.getTypeName();
        this.alias = builder.getAlias();
        this.childClassPolicy = builder.getChildClassPolicy();
        this.buildExtentNotifier = builder.getBuildExtentNotifier();
        this.buildQueryNotifiers = builder.getBuildQueryNotifiers();
        this.buildRecordNotifers = builder.getBuildRecordNotifers();
        this.dataExceedsMaxLengthPolicy = builder.getDataExceedsMaxLengthPolicy();
        this.defaultBinaryLength = builder.getDefaultBinaryLength();
        this.defaultCharacterLength = builder.getDefaultCharacterLength();
        this.fields = builder.getFields();
        this.identityKey = builder.getIdentityKey();
        this.fieldsByName = builder.getFieldsByNameMap();
        this.uniqueSecondaryKeys = builder.getUniqueSecondaryKeysList();
        this.secondaryKeys = builder.getSecondaryKeys();
        this.keysByName = builder.getKeysByNameMap();
        this.fieldsForUpdate = builder.getFieldsForUpdate();
        // Must run after alias is assigned above, because RecordKeyMeta.setAlias reads this
        // record's getAlias().
        setKeyAliases();
    }

    /**
     * Each key's alias becomes the upper-cased prefix, record alias, '_' and key name; record
     * alias "Orders" with key "byId" gives "PK_ORDERS_BYID". A key found in both lists is renamed
     * twice, and the IX_ loop runs last, so it wins.
     */
    private final void setKeyAliases() {
        identityKey.setAlias("PK_", this);
        for (RecordKeyMeta key : uniqueSecondaryKeys) {
            key.setAlias("UQ_", this);
        }
        for (RecordKeyMeta key : secondaryKeys) {
            key.setAlias("IX_", this);
        }
    }

    public String getAlias() {
        return this.alias;
    }

    public boolean getBuildExtentNotifier() {
        return this.buildExtentNotifier;
    }

    public boolean getBuildQueryNotifiers() {
        return this.buildQueryNotifiers;
    }

    public RecordNotifierType[] getBuildRecordNotifers() {
        return this.buildRecordNotifers;
    }

    public ChildClassPolicy getChildClassPolicy() {
        return this.childClassPolicy;
    }

    public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy() {
        return this.dataExceedsMaxLengthPolicy;
    }

    public long getDefaultBinaryLength() {
        return this.defaultBinaryLength;
    }

    public long getDefaultCharacterLength() {
        return this.defaultCharacterLength;
    }

    /**
     * Retrieves a Field with the specified name
     *
     * @param name
     * @return the field, if present
     */
    public RecordFieldMeta getFieldByName(final String name) {
        // Returns null when no field has that name.
        return this.fieldsByName.get(name);
    }

    public RecordFieldMeta[] getFields() {
        return this.fields;
    }

    public RecordFieldMeta[] getFieldsForUpdate() {
        return this.fieldsForUpdate;
    }

    public RecordKeyMeta getIdentityKey() {
        return this.identityKey;
    }

    public RecordKeyMeta getKeyByName(String name) {
        return this.keysByName.get(name);
    }

    /**
     * A view of the map's keys, not a separate set.
     */
    public Set<String> getKeyNames() {
        return this.keysByName.keySet();
    }

    /**
     * Differs from getTypeName: it comes from the Class itself, and getCanonicalName returns null
     * for local and anonymous classes.
     */
    public String getName() {
        return this.type.getCanonicalName();
    }

    public List<RecordKeyMeta> getSecondaryKeys() {
        return Collections.unmodifiableList(this.secondaryKeys);
    }

    public Class<?> getType() {
        return this.type;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public List<RecordKeyMeta> getUniqueSecondaryKeys() {
        return Collections.unmodifiableList(this.uniqueSecondaryKeys);
    }

    /**
     * True if any kind of notifier is requested; false, false and an empty notifier array give
     * false.
     */
    public boolean isPersisted() {
        return (this.buildExtentNotifier || this.buildQueryNotifiers || this.buildRecordNotifers.length > 0);
    }

    /**
     * Matches by field name rather than object identity, first against the identity key, then
     * against each unique secondary key. A field that is not a key field returns false at once,
     * and so does a key field found only in non-unique secondary keys.
     */
    public boolean isUniqueKeyField(RecordFieldMeta fieldMeta) {
        if (!fieldMeta.isKeyField()) {
            return false;
        }
        RecordKeyMeta identityKeyMeta = getIdentityKey();
        if (identityKeyMeta != null) {
            RecordFieldMeta[] keyFields = identityKeyMeta.getFields();
            for (RecordFieldMeta keyField : keyFields) {
                if (keyField.getName().equals(fieldMeta.getName())) {
                    return true;
                }
            }
        }
        for (RecordKeyMeta secondaryKeyMeta : uniqueSecondaryKeys) {
            RecordFieldMeta secondaryKeyFields[] = secondaryKeyMeta.getFields();
            for (RecordFieldMeta keyField : secondaryKeyFields) {
                if (keyField.getName().equals(fieldMeta.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the named key is unique and the query data gives each of its fields with EQ.
     */
    public boolean isUniqueKeyQuery(String keyName, ArrayList<KeyField> queryData) {
        // Key (first, last) unique: [first EQ, last EQ] gives true; [first EQ] fails the size
        // check; [first EQ, last GT] fails the operator check; [first EQ, age EQ] fails because
        // age is not in the key.
        RecordKeyMeta keyMeta = getKeyByName(keyName);
        if (keyMeta == null || !keyMeta.isUnique() || queryData.size() != keyMeta.getFields().length) {
            return false;
        }
        for (KeyField keyField : queryData) {
            if (keyField.comparisonOperator != KeyComparisonOperator.EQ || keyMeta.getField(keyField.name) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A plain record makes no native objects.
     */
    public byte[] createObjectFromKeyData(ArrayList<ManagedObjectKeyField> queryData) {
        // getClass() puts the runtime class in the message, so a subclass that does not override
        // this is named in the error.
        throw new RuntimeException("createObjectFromKeyData() not implemented for class " + this.getClass().getName());
    }

    /**
     * A plain record makes no native objects, so it has no query data to complete.
     */
    public boolean setNullKeysInQueryData(ArrayList<ManagedObjectKeyField> queryData, ResultSet rs) throws SQLException {
        // Always throws, so the ResultSet is never read here.
        throw new RuntimeException("setNullKeysInQueryData() not implemented for class " + this.getClass().getName());
    }

    @Override
    public String toString() {
        // Builds a tab-indented dump that embeds each field's and each key's own toString; a null
        // identity key prints as "null" in both places.
        StringBuilder buffer = new StringBuilder();
        buffer.append("\tRecordMeta :").append(this.getTypeName()).append('\n');
        buffer.append("\t{\n");
        buffer.append("\t\t").append("alias:").append(this.getAlias()).append('\n');
        buffer.append("\t\t").append("buildExtentNotifier:").append(this.getBuildExtentNotifier()).append('\n');
        buffer.append("\t\t").append("buildQueryNotifiers:").append(this.getBuildQueryNotifiers()).append('\n');
        buffer.append("\t\t").append("defaultChildClassPolicy:").append(this.getChildClassPolicy()).append('\n');
        buffer.append("\t\t").append("defaultBinaryLength:").append(this.getDefaultBinaryLength()).append('\n');
        buffer.append("\t\t").append("defaultCharacterLength:").append(this.getDefaultCharacterLength()).append('\n');
        buffer.append("\t\t").append("defaultDataExceedsMaxLengthPolicy:")
                .append(this.getDataExceedsMaxLengthPolicy()).append('\n');
        buffer.append("\t\t").append("type:").append(this.getType()).append('\n');
        buffer.append("\t\t").append("identityKey:")
                .append(this.getIdentityKey() != null ? this.getIdentityKey().getName() : "null").append('\n');
        for (RecordFieldMeta fieldMeta : this.getFields()) {
            buffer.append(fieldMeta);
        }
        buffer.append("\t\tIdentityKey:\n");
        buffer.append("\t\t{\n");
        buffer.append(this.getIdentityKey());
        buffer.append("\t\t}\n");
        buffer.append("\t\tSecondaryKeys:\n");
        buffer.append("\t\t{\n");
        for (RecordKeyMeta keyMeta : this.getSecondaryKeys()) {
            buffer.append(keyMeta);
        }
        buffer.append("\t\t}\n");
        buffer.append("\t\tUnique Secondary Keys:\n");
        buffer.append("\t\t{\n");
        for (RecordKeyMeta keyMeta : this.getUniqueSecondaryKeys()) {
            buffer.append(keyMeta);
        }
        buffer.append("\t\t}\n");
        buffer.append("\t}\n");
        return buffer.toString();
    }

}
