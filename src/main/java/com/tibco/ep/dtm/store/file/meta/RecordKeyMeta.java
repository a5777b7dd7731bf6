package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.annotation.Key;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata for one key of a record: its flags, its name, its fields in key order, and an alias
 * used once the owning RecordMeta is built. Each field in the key is told about this key through
 * addRecordKeyMeta.
 */
public class RecordKeyMeta {
    /**
     * Array containing references to all field meta data for the key.
     */
    private final RecordFieldMeta[] keyFields;

    private final Map<String, RecordFieldMeta> fieldsByName = new HashMap<String, RecordFieldMeta>();

    private boolean ignored = false;

    /**
     * Should it be unique.
     */
    private final boolean unique;

    /**
     * Should it be ordered.
     */
    private final boolean ordered;

    /**
     * Can the key field value be changed after the initial save.
     */
    private final boolean mutable;

    /**
     * The key name.
     */
    private final String name;

    /**
     * Starts out equal to the key name. setAlias replaces it with the prefixed, upper-cased form.
     */
    private String alias = null;

    /**
     * Creates an instance of this class based on the provided Key annotation.
     */
    RecordKeyMeta(final Key key, List<RecordFieldMeta> knownFields) {

        this.name = key.name();
        this.unique = key.unique();
        this.ordered = key.ordered();
        this.mutable = key.mutable();
        this.alias = key.name();
        // buildKeyFieldArray links the fields to this key before keyFields is assigned, so
        // getFields() returns null until this line runs.
        this.keyFields = buildKeyFieldArray(key, knownFields);

    }

    /**
     * The array is stored as passed. A null array throws in the loop below, and an empty one links
     * no fields.
     */
    public RecordKeyMeta(String name, boolean unique, boolean ordered, boolean mutable, RecordFieldMeta[] keyFields) {
        this.name = name;
        this.unique = unique;
        this.ordered = ordered;
        this.mutable = mutable;
        this.alias = name;
        this.keyFields = keyFields;
        for (RecordFieldMeta kf : keyFields) {
            kf.addRecordKeyMeta(this);
            fieldsByName.put(kf.getName(), kf);
        }
    }

    /**
     * Resolves each name in key.fields() against knownFields, searching from the end. If two known
     * fields share a name, the later one is used. A name with no match leaves a null slot, which
     * only the assertion reports, and only when assertions are enabled.
     */
    private final RecordFieldMeta[] buildKeyFieldArray(final Key key, List<RecordFieldMeta> knownFields) {

        RecordFieldMeta[] keyFields = new RecordFieldMeta[key.fields().length];

        for (int keyFieldsIndex = 0; keyFieldsIndex < keyFields.length; keyFieldsIndex++) {

            // Search the known fields from the last one back to the first.
            for (int knownFieldsIndex = knownFields.size() - 1; knownFieldsIndex >= 0; knownFieldsIndex--) {
                final RecordFieldMeta fieldMeta = knownFields.get(knownFieldsIndex);
                if (fieldMeta.getName().equals(key.fields()[keyFieldsIndex])) {
                    keyFields[keyFieldsIndex] = fieldMeta;
                    fieldMeta.addRecordKeyMeta(this);
                    fieldsByName.put(fieldMeta.getName(), fieldMeta);
                    break;
                }
            }

            assert ((keyFields[keyFieldsIndex] != null)) : key.fields()[keyFieldsIndex] + " is unkown field";

        }

        return keyFields;

    }

    /**
     * @return The mutable status of the key
     */
    public boolean isMutable() {
        return mutable;
    }

    /**
     * @return The ordered status of the key
     */
    public boolean isOrdered() {
        return ordered;
    }

    /**
     * @return The unique status of the key
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * @return The name of the key
     */
    public String getName() {
        return this.name;
    }

    /**
     * Retrieves a Field with the specified name
     * 
     * @param name
     * @return the field, if present
     */
    public RecordFieldMeta getField(final String name) {
        return this.fieldsByName.get(name);
    }

    /**
     * @return All of the field meta data associated with the key.
     */
    public RecordFieldMeta[] getFields() {
        return this.keyFields;
    }

    /**
     * @return true if the key is ignored
     */
    public boolean isIgnored() {
        return ignored;
    }

    /**
     * Once set, the flag stays set; nothing here clears it.
     */
    void ignoreKey() {
        ignored = true;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("\t\t\tRecordKeyMeta :").append(this.getName()).append('\n');
        buffer.append("\t\t\t{\n");
        buffer.append("\t\t\t\t").append("ignored:").append(this.isIgnored()).append('\n');
        buffer.append("\t\t\t\t").append("unique:").append(this.isUnique()).append('\n');
        buffer.append("\t\t\t\t").append("mutable:").append(this.isMutable()).append('\n');
        buffer.append("\t\t\t\t").append("ordered:").append(this.isOrdered()).append('\n');
        buffer.append("\t\t\t\t").append("fields: {");
        for (RecordFieldMeta keyFieldMeta : this.getFields()) {
            buffer.append(keyFieldMeta.getName()).append(' ');
        }
        buffer.append("}\n");
        buffer.append("\t\t\t}\n");
        return buffer.toString();
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The result is prefix, record alias, '_' and key name, upper-cased. For example, "PK_",
     * "Order" and "byId" give "PK_ORDER_BYID".
     */
    final void setAlias(String prefix, RecordMeta recordMeta) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(prefix).append(recordMeta.getAlias()).append('_').append(this.name);
        this.alias = buffer.toString().toUpperCase();
    }

}
