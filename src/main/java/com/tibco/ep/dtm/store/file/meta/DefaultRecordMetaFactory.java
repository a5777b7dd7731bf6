/*
 * Builds the RecordMeta that describes how a managed class is stored, using its record settings
 * with policy settings as the fallback. getRecordMeta fills a fresh builder through chained
 * setters and then calls build, which runs intializeFieldsAndKeys, setIdentityKey and orderFields
 * in that order, because each step reads the lists the step before filled. Fields and Key/KeyList
 * annotations are gathered from the topmost superclass below Object down to the type itself. Keys
 * are split into unique and non-unique secondary lists, one unique immutable key becomes the
 * identity key, and the fields are reordered around the keys. getType resolves a class name and
 * rejects classes that are not managed.
 */
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.ChildClassPolicy;
import com.tibco.ep.dtm.configuration.store.file.DataExceedsMaxLengthPolicy;
import com.tibco.ep.dtm.configuration.store.file.PolicySettings;
import com.tibco.ep.dtm.configuration.store.file.RecordNotifierType;
import com.tibco.ep.dtm.configuration.store.file.RecordSettings;
import com.tibco.ep.dtm.store.file.SQLHelper;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultRecordMetaFactory implements RecordMetaFactory {

	/**
	 * Orders fields by alias; orderFields uses it only for the fields that belong to no key. The
	 * asserts run only when assertions are enabled.
	 */
	private static class RecordFieldMetaComparator implements Comparator<RecordFieldMeta> {
		@Override
		public int compare(RecordFieldMeta o1, RecordFieldMeta o2) {
			assert(o1 != null);
			assert(o2 != null);
			return o1.getAlias().compareTo(o2.getAlias());
		}
	}

	/**
	 * Orders keys by name; orderFields sorts both secondary key lists in place with it.
	 */
	private static class RecordKeyMetaComparator implements Comparator<RecordKeyMeta> {
		@Override
		public int compare(RecordKeyMeta o1, RecordKeyMeta o2) {
			assert(o1 != null);
			assert(o2 != null);
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Holds all state for one build. Its lists only grow, so a builder serves a single type: a
	 * second intializeFieldsAndKeys call on a type with fields would find those names already
	 * listed and throw.
	 */
	protected static class DefaultRecordMetaBuilder implements RecordMetaFactory.RecordMetaBuilder{

		private RecordFieldMetaFactory recordFieldMetaFactory;
		private Class<?> type;
		private String typeName;
		private PolicySettings policySettings;
		private RecordSettings recordSettings;
		/**
		 * Stays null until setIdentityKey runs; getFieldsForUpdate, getUpdateFields and
		 * orderFields dereference it, so they need it set first.
		 */
		private RecordKeyMeta identityKey = null;
		protected final Map<String, RecordFieldMeta> fieldsByName = new HashMap<>();
		protected final Map<String, RecordKeyMeta> keysByName = new HashMap<>();
		/**
		 * In declaration order, base class first, until orderFields rewrites it in place.
		 */
		protected final List<RecordFieldMeta> knownFieldList = new ArrayList<>();
        protected final List<RecordKeyMeta> knownKeyList = new ArrayList<>();
        protected final List<RecordKeyMeta> secondaryKeys = new ArrayList<>();
        /**
         * Unique keys other than the identity key, which setIdentityKey removes from here.
         */
        protected final List<RecordKeyMeta> uniqueSecondaryKeys = new ArrayList<>();

        protected DefaultRecordMetaBuilder(RecordFieldMetaFactory recordFieldMetaFactory) {
        	this.recordFieldMetaFactory = recordFieldMetaFactory;
        }

		@Override
		public RecordMeta build() throws ConfigurationException {
			// Order matters: the identity key is looked up in keysByName, and field ordering
			// starts from the identity key's fields.
			intializeFieldsAndKeys();
			setIdentityKey();
			orderFields();
			// Hands the builder itself, with its reordered lists, to RecordMeta.
			return new RecordMeta(this);
		}

		@Override
		public boolean getBuildExtentNotifier() {
			return recordSettings.getBuildExtentNotifier();
		}

		@Override
		public boolean getBuildQueryNotifiers() {
			return recordSettings.getBuildQueryNotifiers();
		}

		@Override
		public RecordNotifierType[] getBuildRecordNotifers() {
			return recordSettings.getBuildRecordNotifers();
		}

		@Override
		public ChildClassPolicy getChildClassPolicy() {
			// A record-level DEFAULT defers to the policy; any other record value wins. The same
			// pattern holds in the getters below.
			return ChildClassPolicy.DEFAULT.equals(recordSettings.getChildClassPolicy()) ?
					policySettings.getChildClassPolicy() :
					recordSettings.getChildClassPolicy();
		}

		@Override
		public DataExceedsMaxLengthPolicy getDataExceedsMaxLengthPolicy() {
			return DataExceedsMaxLengthPolicy.DEFAULT.equals(recordSettings.getDataExceedsMaxLengthPolicy())
					? policySettings.getDataExceedsMaxLengthPolicy()
					: recordSettings.getDataExceedsMaxLengthPolicy();
		}

		@Override
		public long getDefaultBinaryLength() {
			// Zero means the record does not set a length. For example, a record value of 0 with a
			// policy value of 256 gives 256, while a record value of 64 gives 64.
			return recordSettings.getDefaultBinaryLength() == 0
					? policySettings.getDefaultBinaryLength()
					: recordSettings.getDefaultBinaryLength();
		}

		@Override
		public long getDefaultCharacterLength() {
			return recordSettings.getDefaultCharacterLength() == 0
					? policySettings.getDefaultCharacterLength()
					: recordSettings.getDefaultCharacterLength();
		}

		@Override
		public RecordFieldMeta[] getFields() {
			// A new array in the current order, so after build the identity key's fields come
			// first.
			return knownFieldList.toArray(new RecordFieldMeta[knownFieldList.size()]);
		}

		@Override
		public Map<String, RecordFieldMeta> getFieldsByNameMap() {
			// Returns the live map, not a copy, so callers share the builder's state.
			return fieldsByName;
		}

		@Override
		public RecordFieldMeta[] getFieldsForUpdate() {
			// Lists every known field except those of the identity key, in list order. For
			// example, fields id, email and age with identity key (id) give [email, age]. The
			// array size assumes each identity field appears exactly once in knownFieldList.
			RecordFieldMeta[] keyFields = identityKey.getFields();
			RecordFieldMeta[] updateFields = new RecordFieldMeta[knownFieldList.size() - keyFields.length];

			int fieldIndex = 0;
			int updateIndex = 0;
            while (fieldIndex < knownFieldList.size()) {
                RecordFieldMeta currentField = knownFieldList.get(fieldIndex);
                boolean isKeyField = false;
                for (RecordFieldMeta keyField : keyFields) {
                    // Membership is decided by RecordFieldMeta.equals.
                    if (currentField.equals(keyField)) {
                        isKeyField = true;
                        break;
                    }
                }
                if (!isKeyField) {
                    updateFields[updateIndex++] = currentField;
                }
                fieldIndex++;
            }

	        return updateFields;
		}

		@Override
		public RecordKeyMeta getIdentityKey() {
			return identityKey;
		}

		@Override
		public Map<String, RecordKeyMeta> getKeysByNameMap() {
			return keysByName;
		}

		@Override
		public PolicySettings getPolicySettings() {
			return policySettings;
		}

		@Override
		public RecordSettings getRecordSettings() {
			return recordSettings;
		}

		@Override
		public List<RecordKeyMeta> getSecondaryKeys() {
			return secondaryKeys;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public String getTypeName() {
			return typeName;
		}

		@Override
		public List<RecordKeyMeta> getUniqueSecondaryKeysList() {
			return uniqueSecondaryKeys;
		}

		@Override
		public RecordFieldMeta[] getUpdateFields() {
			// Same computation and result as getFieldsForUpdate.
			RecordFieldMeta[] keyFields = identityKey.getFields();
			RecordFieldMeta[] updateFields = new RecordFieldMeta[knownFieldList.size() - keyFields.length];

			int fieldIndex = 0;
			int updateIndex = 0;
            while (fieldIndex < knownFieldList.size()) {
                RecordFieldMeta currentField = knownFieldList.get(fieldIndex);
                boolean isKeyField = false;
                for (RecordFieldMeta keyField : keyFields) {
                    if (currentField.equals(keyField)) {
                        isKeyField = true;
                        break;
                    }
                }
                if (!isKeyField) {
                    updateFields[updateIndex++] = currentField;
                }
                fieldIndex++;
            }

	        return updateFields;
		}

		@Override
		public RecordMetaBuilder intializeFieldsAndKeys() throws ConfigurationException {
            // Collects the type and its superclasses up to, but not including, Object, then
            // reverses them. For C extends B extends A, the list [C, B, A] becomes [A, B, C]. As a
            // result, base fields are listed first, and a base key wins over a later key with the
            // same name.
            Class<?> currentType = type;
            List<Class<?>> parentTypes = new ArrayList<>();
            while (currentType != null && !"java.lang.Object".equals(currentType.getCanonicalName())) {
                parentTypes.add(currentType);
                currentType = currentType.getSuperclass();
            }
            Collections.reverse(parentTypes);
            for (Class<?> parentType : parentTypes) {
	            addFields(parentType);
	            // Keys come after the fields of the same class, so each RecordKeyMeta receives a
	            // knownFieldList holding this class's and its ancestors' fields.
	            addKeys(parentType);
            }

            // Every key goes into keysByName. The future identity key is still in
            // uniqueSecondaryKeys at this point; setIdentityKey removes it.
            for (RecordKeyMeta key : knownKeyList) {
                keysByName.put(key.getName(), key);
                if (key.isUnique()) {
                    uniqueSecondaryKeys.add(key);
                } else {
                    secondaryKeys.add(key);
                }
            }
            // Runs last because it resolves names through the now-complete keysByName.
            setIgnoredKeys();
			return this;
		}

		@Override
		public RecordMetaBuilder setIdentityKey() throws ConfigurationException {
            RecordKeyMeta identityKeyCandidate = null;
            // An explicit name must match a key that is unique and immutable, or a
            // ConfigurationException is thrown. The format indexes place typeName before the
            // settings id in the text.
            if (recordSettings.getIdentityKeyName() != null && !recordSettings.getIdentityKeyName().isEmpty()) {
                identityKeyCandidate = keysByName.get(recordSettings.getIdentityKeyName());
                if (identityKeyCandidate == null) {
                    throw new ConfigurationException(String.format(
                            "RecordSettings %2$s in %1$s  defines identity key name \"%3$s\" but no key exists with that name",
                            recordSettings.getSettingsId(), typeName, recordSettings.getIdentityKeyName()));
                }
                if (! identityKeyCandidate.isUnique()) {
                    throw new ConfigurationException(String.format(
                            "RecordSettings %2$s in %1$s  defines identity key name \"%3$s\" but key is not unique",
                            recordSettings.getSettingsId(), typeName, recordSettings.getIdentityKeyName()));
                }
                if (identityKeyCandidate.isMutable()) {
                    throw new ConfigurationException(String.format(
                            "RecordSettings %2$s in %1$s  defines identity key name \"%3$s\" but key is mutable",
                            recordSettings.getSettingsId(), typeName, recordSettings.getIdentityKeyName()));
                }
                identityKey = identityKeyCandidate;
                // Removed so the identity key is not also treated as a unique secondary key when
                // orderFields walks that list.
                uniqueSecondaryKeys.remove(identityKey);
                return this;
            }
            // Without a name, exactly one key may be both unique and immutable. A second match
            // throws, so HashMap iteration order cannot change the outcome. For example, with keys
            // pk (unique, immutable), email (unique, mutable) and byName (non-unique), pk is
            // chosen.
            for (Map.Entry<String, RecordKeyMeta> entry : keysByName.entrySet()) {
                RecordKeyMeta keyMeta = entry.getValue();
                if (keyMeta.isUnique() && ! keyMeta.isMutable()) {
                    if (identityKeyCandidate != null) {
                        throw new ConfigurationException(String.format(
                                "RecordSettings %2$s in %1$s  identity key name is required because more than one valid default exists",
                                recordSettings.getSettingsId(), typeName));
                    }
                    identityKeyCandidate = keyMeta;
                }
            }
            // Reached when no key is both unique and immutable, including when the type has no
            // keys.
            if (identityKeyCandidate == null) {
                throw new ConfigurationException(String.format(
                        "RecordSettings %2$s in %1$s  identity key name is required because no valid default exists",
                        recordSettings.getSettingsId(), typeName));
            }
            identityKey = identityKeyCandidate;
            uniqueSecondaryKeys.remove(identityKey);
			return this;
		}

		@Override
		public RecordMetaBuilder setPolicySettings(PolicySettings policySettings) {
			this.policySettings = policySettings;
			return this;
		}

		@Override
		public RecordMetaBuilder setRecordSettings(RecordSettings recordSettings) {
			this.recordSettings = recordSettings;
			return this;
		}

		@Override
		public RecordMetaBuilder setType(Class<?> type) {
			this.type = type;
			return this;
		}

		@Override
		public RecordMetaBuilder setTypeName(String typeName) {
			this.typeName = typeName;
			return this;
		}

	    private void addFields(Class<?> currentType) throws SecondaryStoreException {
            Field[] declaredFields = currentType.getDeclaredFields();
            for (Field field : declaredFields) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) ||
                        field.isAnnotationPresent(ByReference.class) || field.isSynthetic()) {
                    continue;

                }

                //  Make sure that we don't have both a field in the base
                //  and in the child.
                //
                //  Prevents a child from extending the parent and
                //  defining a field with the same name over top of a
                //  parent field
                for (RecordFieldMeta fieldMeta : knownFieldList) {
                    // A name already taken by an ancestor's field throws, so a subclass cannot
                    // redeclare a stored field. The message names both the declaring class and the
                    // leaf type.
                    if (fieldMeta.getName().equals(field.getName())) {
                        throw new SecondaryStoreException(
                                "Multiple Field with name \"" + field.getName() + "\" exists in " + currentType.getCanonicalName() + " and " +
                                        type.getCanonicalName());
                    }
                }

                // Opens non-public fields to reflective access.
                field.setAccessible(true);
                // The factory supplied to the constructor decides which RecordFieldMeta is created
                // for each field.
                RecordFieldMeta newField = recordFieldMetaFactory.getRecordFieldMeta(field);
                knownFieldList.add(newField);
                fieldsByName.put(newField.getName(), newField);

            }
        }

	    private void addKeys(Class<?> currentType) {
			if (currentType.isAnnotationPresent(KeyList.class)) {
			    for (KeyList keyList : currentType.getAnnotationsByType(KeyList.class)) {
				    appendKnownKeys(keyList.keys());
			    }
	        }

			if (currentType.isAnnotationPresent(Key.class)) {
			    appendKnownKeys(currentType.getAnnotationsByType(Key.class));
			}
	    }

	    /**
	     * The first key seen with a given name is kept, and later keys with that name are dropped
	     * without an error.
	     */
	    private void appendKnownKeys(Key[] keys) {
	    	for (Key key: keys) {
	            boolean containsName = false;
				for (RecordKeyMeta keyMeta : knownKeyList) {
	            	if (keyMeta.getName().equals(key.name())) {
	            		containsName = true;
	            		break;
	            	}
	        	}
	        	if (!containsName) {
	        		knownKeyList.add(new RecordKeyMeta(key, knownFieldList));
	        	}
	    	}
	    }

		/**
		 * Applies only when query notifiers are built. Each listed name must be an existing key,
		 * otherwise a ConfigurationException is thrown.
		 */
		protected void setIgnoredKeys() throws ConfigurationException {
			if (! getBuildQueryNotifiers()) {
				return;
			}
			for (String keyName : recordSettings.getIgnoredQueryKeys()) {
	            RecordKeyMeta keyMeta = keysByName.get(keyName);
	            if (keyMeta == null) {
	                throw new ConfigurationException(String.format(
	                        "RecordSettings %2$s in %1$s  defines ignoredQueryKey \"%3$s\" but no key exists with that name",
	                        recordSettings.getSettingsId(), typeName, keyName));
	            }
	            keyMeta.ignoreKey();
	        }
		}

		@Override
		public void orderFields() {
			RecordKeyMetaComparator nameComparison = new RecordKeyMetaComparator();
			List<RecordFieldMeta> tempResults = new ArrayList<RecordFieldMeta>(knownFieldList.size());
			List<RecordFieldMeta> leftOverFields = new ArrayList<RecordFieldMeta>(knownFieldList.size());
			for (RecordFieldMeta fieldMeta : identityKey.getFields()) {
				tempResults.add(fieldMeta);
			}

			// sort the unique secondary keys by name then check to see if their fields are already in the
			// tempResults. Add ones that are not already in tempResults to tempResults.
			Collections.sort(uniqueSecondaryKeys, nameComparison);
			for (RecordKeyMeta alternateKey : uniqueSecondaryKeys) {
				for (RecordFieldMeta fieldMeta : alternateKey.getFields()) {
					if (!tempResults.contains(fieldMeta)) {
						tempResults.add(fieldMeta);
					}
				}
			}

			// Sort the secondary keys by name then check to see if their fields are already in the
			// tempResults. Add ones that are not already in tempResults to tempResults.
			Collections.sort(secondaryKeys, nameComparison);
			for (RecordKeyMeta alternateKey : secondaryKeys) {
				for (RecordFieldMeta fieldMeta : alternateKey.getFields()) {
					if (!tempResults.contains(fieldMeta)) {
						tempResults.add(fieldMeta);
					}
				}
			}

			//Collect any left over fields (not in a key or the identity)
			for (RecordFieldMeta field : knownFieldList) {
				if (tempResults.contains(field)) {
					continue;
				}
				leftOverFields.add(field);
			}

			//Sort and add the left over fields
			Collections.sort(leftOverFields, new RecordFieldMetaComparator());
			tempResults.addAll(leftOverFields);

			//Set all of the fields in the new order
			for (int i = 0; i < knownFieldList.size(); i++) {
				knownFieldList.set(i, tempResults.get(i));
			}
		}

		@Override
		public String getAlias() {
			// The SQL-safe form of the type name, upper-cased.
			return SQLHelper.getSQLSafeName(getTypeName()).toUpperCase();
		}
	}

	/**
	 * One field factory, shared by every builder this factory creates.
	 */
	private final DefaultRecordFieldFactory recordFieldFactory = new DefaultRecordFieldFactory();

	@Override
	public RecordMeta getRecordMeta(Class<?> type, PolicySettings policySettings, String typeName, RecordSettings recordSetting)
			throws ConfigurationException {
		// A new builder for each call, since builders keep per-type state.
		return new DefaultRecordMetaBuilder(recordFieldFactory).setType(type)
		.setTypeName(typeName)
		.setPolicySettings(policySettings)
		.setRecordSettings(recordSetting)
		.build();
	}

	@Override
	public Class<?> getType(String typeName, RecordSettings recordSetting) throws ConfigurationException {
		Class<?> type = null;
		try {
			// Class.forName(String) loads through this class's loader and initializes the class.
			type = Class.forName(typeName);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(
					String.format("No class definition found for typeName \"%2$s\" in %1$s: %3$s",
							recordSetting.getSettingsId(), typeName, e.getMessage()));
		}
		// Only managed classes can be described; any other class is a configuration error.
		if (!ManagedObject.isManagedClass(type)) {
			throw new ConfigurationException(
					String.format("TypeName %2$s is not a Managed type in %1$s",
					recordSetting.getSettingsId(), typeName));
		}
		return type;
	}

}
