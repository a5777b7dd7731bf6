package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.AdapterSettings;
import com.tibco.ep.dtm.configuration.store.file.ChildClassPolicy;
import com.tibco.ep.dtm.configuration.store.file.FieldSettings;
import com.tibco.ep.dtm.configuration.store.file.PolicySettings;
import com.tibco.ep.dtm.configuration.store.file.RecordSettings;
import com.tibco.ep.dtm.configuration.store.file.SerializationStrategy;
import com.tibco.ep.dtm.configuration.store.file.ShapeChangePolicy;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Create a container object which holds the meta data for the referenced
 * settings.
 * <p>
 * The settings Id's wouldn't be necessary except when they provide text
 * information on the settings.
 */
public class MetaContainer {
	
	/** Meta data containers, looked up by settings Id. */
	private final static Map<String, MetaContainer> META_CONTAINERS = new HashMap<String, MetaContainer>();

	/** A list of persisted Meta data to idenfity the persisted types. */
	private final Map<String, RecordMeta> metaByTypeName = new HashMap<String, RecordMeta>();
	
	/** Default shape change policy for this container */
	private ShapeChangePolicy shapeChangePolicy = ShapeChangePolicy.ERROR;
	
    private final RecordMetaFactory recordMetaFactory;

	
	/** Accesser to the static map of meta containers.
	 * 
	 * @param settingsId the Id we use to lookup the container.
	 * @return null or an existing meta data container
	 */
	public static MetaContainer getMetaContainerFor(String settingsId) {
		return META_CONTAINERS.get(settingsId);
	}
	
	/**
	 * Every adapter maximum must be at least 1. For example, a maximum binary length of 0 is
	 * rejected here, before any record or field is measured against it.
	 */
	public static void validateAdapterSettings(AdapterSettings adapterSettings) throws ConfigurationException {
		if ( adapterSettings == null) {
			throw new ConfigurationException("AdapterSettings are null");
		}
		final long MINIMUM_SIZE_REQUIREMENTS = 1;
		final String SIZE_ERROR_MESSAGE = "AdapterSettings %1$s has %2$s less than %3$d";
		
		// Adapter validation
		if ( adapterSettings.getMaximumBinaryLength() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum binary length", MINIMUM_SIZE_REQUIREMENTS));
		}
		if ( adapterSettings.getMaximumCharacterLength() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum character length", MINIMUM_SIZE_REQUIREMENTS));
		}
		if ( adapterSettings.getMaximumFieldsPerIndex() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum fields per index", MINIMUM_SIZE_REQUIREMENTS));
		}
		if ( adapterSettings.getMaximumFieldsPerObject() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum fields per object", MINIMUM_SIZE_REQUIREMENTS));
		}
		if ( adapterSettings.getMaximumIndexsPerObject() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum indexes per object", MINIMUM_SIZE_REQUIREMENTS));
		}
		if ( adapterSettings.getMaximumObjectTypesPerContainer() < MINIMUM_SIZE_REQUIREMENTS) {
			throw new ConfigurationException(String.format(SIZE_ERROR_MESSAGE, adapterSettings.getSettingsId(), "maximum object types per container", MINIMUM_SIZE_REQUIREMENTS));
		}
	}
	public static void validateAdapterSettingsVsPolicySettings(AdapterSettings adapterSettings, PolicySettings policySettings) throws ConfigurationException {
		if ( adapterSettings == null) {
			throw new ConfigurationException("AdapterSettings are null");
		}
		if ( policySettings == null) {
			throw new ConfigurationException("PolicySettings is null");
		}
		// Policy defaults must fit within the adapter maximums. For example, a default character
		// length of 256 against a maximum of 128 fails.
		if ( policySettings.getDefaultBinaryLength() > adapterSettings.getMaximumBinaryLength()) {
			throw new ConfigurationException(String.format("PolicySettings default binary length exceeds Adaptersettings maximum binary length in %1$s", policySettings.getSettingsId()));
		}
		
		if ( policySettings.getDefaultCharacterLength() > adapterSettings.getMaximumCharacterLength()) {
			throw new ConfigurationException(String.format("PolicySettings default character length exceeds Adaptersettings maximum character length in %1$s", policySettings.getSettingsId()));
		}
		// Records and fields whose settings say DEFAULT fall back to these policy values, so the
		// adapter must support them.
		if ( !adapterSettings.supportsChildPolicy(policySettings.getChildClassPolicy())) {
			throw new ConfigurationException(String.format("PolicySettings defaultChildClassPolicy is not supported by Adaptersettings in %1$s", policySettings.getSettingsId()));
		}
		if ( !adapterSettings.supportsSerializationStrategy(policySettings.getDefaultSerializationStrategy())) {
			throw new ConfigurationException(String.format("PolicySettings defaultSerializationStrategy is not supported by Adaptersettings in %1$s", policySettings.getSettingsId()));
		}
	}
	
	/**
	 * Order matters: each side is first checked on its own, then against the other, so a
	 * cross-check error always means two individually valid settings disagree.
	 */
	public static void validatePolicyAndAdapterSettings(StoreSettings storeSettings) throws ConfigurationException {
		final PolicySettings policySettings = storeSettings.getPolicySettings();
		validatePolicySettingDefaults(policySettings);
		
		final AdapterSettings adapterSettings = storeSettings.getAdapterSettings();
		validateAdapterSettings(adapterSettings);
		
		validateAdapterSettingsVsPolicySettings(adapterSettings, policySettings);
	}
	public static void validatePolicySettingDefaults(PolicySettings policySettings) throws ConfigurationException {
		if ( policySettings == null) {
			throw new ConfigurationException("PolicySettings are null");
		}
		final String VALIDATION_ERROR_MESSAGE = "PolicySettings %1$s has invalid %2$s setting of %3$s";
		// Policy validation
		if ( policySettings.getDefaultBinaryLength() < 1) {
			throw new ConfigurationException(String.format(VALIDATION_ERROR_MESSAGE, policySettings.getSettingsId(), "defaultBinaryLength", policySettings.getDefaultBinaryLength()));
		}
		
		if ( policySettings.getDefaultCharacterLength() < 1) {
			throw new ConfigurationException(String.format(VALIDATION_ERROR_MESSAGE, policySettings.getSettingsId(), "defaultCharacterLength", policySettings.getDefaultCharacterLength()));
		}
	
		// DEFAULT at field or record level defers to the policy value, so the policy itself must
		// name a concrete strategy and child class policy.
		if ( SerializationStrategy.DEFAULT.equals(policySettings.getDefaultSerializationStrategy())) {
			throw new ConfigurationException(String.format(VALIDATION_ERROR_MESSAGE, policySettings.getSettingsId(), "defaultSerializationStrategy", policySettings.getDefaultSerializationStrategy()));
		}
		
		if ( ChildClassPolicy.DEFAULT.equals(policySettings.getChildClassPolicy())) {
			throw new ConfigurationException(String.format(VALIDATION_ERROR_MESSAGE, policySettings.getSettingsId(), "defaultChildClassPolicy", policySettings.getChildClassPolicy()));
		}
	}
	/**
	 * Only the lengths and a non-DEFAULT child class policy are compared here. Neither argument is
	 * null-checked.
	 */
	public static void validateRecordSettingsVsAdapterSettings(	AdapterSettings adapterSettings, String typeName,
																		RecordSettings recordSettings) throws ConfigurationException {

		// Adapter validation
		if ( adapterSettings.getMaximumBinaryLength() < recordSettings.getDefaultBinaryLength()) {
			throw new ConfigurationException(String.format("RecordSettings %2$s default binary length exceeds Adaptersettings maximum binary length in %1$s", recordSettings.getSettingsId(), typeName));
		}
		
		if ( adapterSettings.getMaximumCharacterLength() < recordSettings.getDefaultCharacterLength()) {
			throw new ConfigurationException(String.format("RecordSettings %2$s default character length exceeds Adaptersettings maximum character length in %1$s", recordSettings.getSettingsId(), typeName));
		}
		// A DEFAULT child class policy resolves to the policy value, which was already checked
		// against the adapter.
		if ( !ChildClassPolicy.DEFAULT.equals(recordSettings.getChildClassPolicy())) {
			if ( !adapterSettings.supportsChildPolicy(recordSettings.getChildClassPolicy())) {
				throw new ConfigurationException(String.format("RecordSettings %2$s child class policy not supported by AdapterSettings in %1$s", recordSettings.getSettingsId(), typeName));
			}
		}
	}
	
	/** Set the field size (charactter fields only) and validate it.
	 * 
	 * @param baseErrorFormat format used for error messages
	 * @param recordMeta meta data of the field type.
	 * @param fieldMeta meta data of the field
	 * @param adapterSettings overall Adapter Settings
	 * @param fieldName name of the field being updated
	 * @param fieldSettings any config overrides
	 * @throws ConfigurationException 
	 */
	private static void setCharacterFieldSize(final String baseErrorFormat, RecordMeta recordMeta, RecordFieldMeta fieldMeta, AdapterSettings adapterSettings,
													final String fieldName, FieldSettings fieldSettings) throws ConfigurationException {
		
		// A negative size is rejected. A size of 0, or no override, takes the record's default
		// character length. A positive size must not exceed the adapter maximum: size 300 with a
		// maximum of 255 fails.
		if ( fieldSettings != null && fieldSettings.getSize() < 0) {
			throw new ConfigurationException(String.format(baseErrorFormat, fieldName, recordMeta.getTypeName(), fieldSettings.getSettingsId(), "has negative character size"));
		}
		else if (fieldSettings != null &&  fieldSettings.getSize() > 0){
			if ( adapterSettings.getMaximumCharacterLength() < fieldSettings.getSize()) {
				throw new ConfigurationException(String.format(baseErrorFormat, fieldName, recordMeta.getTypeName(), fieldSettings.getSettingsId(),  "has character size that exceeds adapter maximum character length"));
			}
			fieldMeta.setLength(fieldSettings.getSize());
		}
		else {
			fieldMeta.setLength(recordMeta.getDefaultCharacterLength());				
		}
	}
	
	/** Set the field size (binary) and validate it.
	 * 
	 * @param baseErrorFormat format used for error messages
	 * @param recordMeta meta data of the field type.
	 * @param fieldMeta meta data of the field
	 * @param adapterSettings overall Adapter Settings
	 * @param fieldName name of the field being updated
	 * @param fieldSettings any config overrides
	 * @throws ConfigurationException 
	 */
	private static void setBinaryFieldSize(final String baseErrorFormat, RecordMeta recordMeta, RecordFieldMeta fieldMeta, AdapterSettings adapterSettings,
											     final String fieldName, FieldSettings fieldSettings) throws ConfigurationException {
		
		// Same rules as for character fields, but against the binary maximum and the record's
		// default binary length.
		if ( fieldSettings != null && fieldSettings.getSize() < 0) {
			throw new ConfigurationException(String.format(baseErrorFormat, fieldName, recordMeta.getTypeName(), fieldSettings.getSettingsId(), "has negative binary size"));
		}
		else if (fieldSettings != null && fieldSettings.getSize() > 0){
			if ( adapterSettings.getMaximumBinaryLength() < fieldSettings.getSize()) {
				throw new ConfigurationException(String.format(baseErrorFormat, fieldName, recordMeta.getTypeName(), fieldSettings.getSettingsId(),  "has binary size that exceeds adapter maximum binary length"));
			}
			fieldMeta.setLength(fieldSettings.getSize());
		}
		else {
			fieldMeta.setLength(recordMeta.getDefaultBinaryLength());				
		}
	}
	
	/** Set the field size and validate it.
	 * 
	 * @param baseErrorFormat format used for error messages
	 * @param recordMeta meta data of the field type.
	 * @param fieldMeta meta data of the field
	 * @param adapterSettings overall Adapter Settings
	 * @param fieldName name of the field being updated
	 * @param fieldSettings any config overrides
	 * @throws ConfigurationException 
	 */
	private static void setFieldSize(	final String baseErrorFormat, RecordMeta recordMeta, RecordFieldMeta fieldMeta, AdapterSettings adapterSettings,
										   	final String fieldName, FieldSettings fieldSettings) throws ConfigurationException {

		// For every type except strings and byte or char arrays, a size override is ignored and
		// the length comes from the type itself.
		switch ( fieldMeta.getFieldType() ) {
		// Character based data.
		case STRING:
		case CHAR_PRIMITIVE_ARRAY:			
			setCharacterFieldSize(baseErrorFormat,
								  recordMeta,
								  fieldMeta,
								  adapterSettings,
								  fieldName,
								  fieldSettings);
			break;
		case BYTE_PRIMITIVE_ARRAY:
			setBinaryFieldSize(	 baseErrorFormat,
								 recordMeta,
							 	 fieldMeta,
							 	 adapterSettings,
							 	 fieldName,
							 	 fieldSettings);
			break;
		
		// Single characters
		case BYTE :
		case BYTE_PRIMITIVE :
		case CHARACTER :
		case CHAR_PRIMITIVE :
			fieldMeta.setLength(1);
			break;
			
		// No length for these types.
		case BOOLEAN :
		case BOOLEAN_PRIMITIVE :
		case DATE :
		case ENUM :
		case FLOAT :
		case FLOAT_PRIMITIVE :
		case DOUBLE :
		case DOUBLE_PRIMITIVE :
		case INTEGER :
		case INT_PRIMITIVE :
		case LONG :
		case LONG_PRIMITIVE :
		case SHORT :
		case SHORT_PRIMITIVE :
			// 0 means no length applies to these types.
			fieldMeta.setLength(0);
			break;
		
		// Other types are sized by their serialization strategy.
		default :
			// The strategy must already be set on the field, which is why
			// validateAndSetFileStoreFields assigns it before calling here.
			switch ( fieldMeta.getSerializationStrategy()) {
			case CLOB:
			case BLOB:
				// Will never use fields in LOB landing zone.
				fieldMeta.setLength(0);
				break;
			case BINARY :
				setBinaryFieldSize(	 baseErrorFormat,
										 recordMeta,
									 	 fieldMeta,
									 	 adapterSettings,
									 	 fieldName,
									 	 fieldSettings);
				break;
			
			case STRING :
				setCharacterFieldSize(baseErrorFormat,
						  			  recordMeta,
						  			  fieldMeta,
						  			  adapterSettings,
						  			  fieldName,
						  			  fieldSettings);
				break;
				
			default :
				// With assertions disabled, an unlisted strategy leaves the length as it was.
				assert (false) : "Unhandled RecordFieldMeta serialization Strategy " + fieldMeta.getSerializationStrategy();
				break;
			}
			break;
		}
	}
	
    /**
     * Validation runs before initialization because intializeMetaContainer reads the policy and
     * adapter settings without null checks. It also relies on the policy defaults never being
     * DEFAULT. The factory is stored first because building each record needs it. Once validated,
     * the container is kept under its store's settings id for getMetaContainerFor.
     */
    public MetaContainer(StoreSettings storeSettings, RecordMetaFactory recordMetaFactory)  throws ConfigurationException {
        this.recordMetaFactory = recordMetaFactory;
		validatePolicyAndAdapterSettings(storeSettings);
		intializeMetaContainer(storeSettings);
		META_CONTAINERS.put(storeSettings.getSettingsId(), this);
    }
	
	/** Accessor to the persisted Crud Meta data
	 * 
	 * @param typeName	model class name
	 * @return the meta data, or null if none exists
	 */
	public RecordMeta getRecordMeta(String typeName) {
		return metaByTypeName.get(typeName);
	}
	
	/**
	 * Snapshot array in hash map order, not configuration order.
	 */
	public RecordMeta[] getRecordMetas() {
		return metaByTypeName.values().toArray(new RecordMeta[metaByTypeName.values().size()]);
	}
	
	public ShapeChangePolicy getShapeChangePolicy() {
		return shapeChangePolicy;
	}
	/** Accessor to the persisted Crud Meta data exists
	 * 
	 * @param type	model class
	 * @return true false
	 */
	public boolean hasMetaForClass(Class<?> type) {
		// Lookup uses Class.getName(), so a configured type name for a nested class must use the
		// '$' binary form.
		return metaByTypeName.containsKey(type.getName());
	}
	
	/** Accessor to the persisted Crud Meta data exists
	 * 
	 * @param typeName	model class name
	 * @return true false
	 */
	public boolean hasMetaForClass(String typeName) {
		return metaByTypeName.containsKey(typeName);
	}
	
	/** Create a record settings entry
	 * 
	 * @param typeName	model class name
	 * @return the created record meta data
	 * @throws ConfigurationException 
	 */
	private final RecordMeta createRecordSettings(	final AdapterSettings adapterSettings,
													final PolicySettings policySettings,
													final String typeName,
													final RecordSettings recordSetting) throws ConfigurationException {
		
		/// The next few blocks validate the incoming data or throw an exception.
		if ( typeName == null) {
			throw new ConfigurationException(String.format("TypeName is null in %1$s", recordSetting.getSettingsId()));
		}
		if ( typeName.isEmpty()) {
			throw new ConfigurationException(String.format("TypeName is empty in %1$s", recordSetting.getSettingsId()));
		}
		if (hasMetaForClass(typeName)) {
			throw new ConfigurationException(String.format("TypeName \"%2$s\" is defined more than once in %1$s", recordSetting.getSettingsId(), typeName));
		}
		
		// Name checks come first so a null or empty name gives a configuration error before the
		// factory sees it.
		final Class<?> type = recordMetaFactory.getType(typeName, recordSetting);
		final RecordMeta recordMeta = recordMetaFactory.getRecordMeta(type, policySettings, typeName, recordSetting);
		
		// Demand persisted meta should reside within the limits set by our adapter settings for validity.
		// If not persisted, this isnt verified as it wont be processed by the wrapper (since its lifecycle is transient).
		if ( recordMeta.isPersisted()) {
			RecordFieldMeta fields[] = recordMeta.getFields();
	
			// Make sure that this persisted CRUD does not exceed the maximum fields per Object.
			if ( adapterSettings.getMaximumFieldsPerObject() < fields.length) {
				throw new ConfigurationException(String.format("TypeName \"%2$s\" in %1$s has more fields than the adapter supports", recordSetting.getSettingsId(), typeName));
			}
			
			// For Record Keys...
			long keys = 0;
			// idenity key is always counted
			RecordKeyMeta identityKey = recordMeta.getIdentityKey();
			// Other indexes are counted unless ignored
			for ( String keyName : recordMeta.getKeyNames()) {
				RecordKeyMeta recordKey = recordMeta.getKeyByName(keyName);
				if (recordKey.equals(identityKey)||(!recordKey.isIgnored())) {
					keys++;
					// Make sure the key does not have too many fields.
					if ( adapterSettings.getMaximumFieldsPerIndex() < recordKey.getFields().length) {
						throw new ConfigurationException(String.format("Key \"%3$s\" for TypeName \"%2$s\" in %1$s has more index fields than the adapter supports", recordSetting.getSettingsId(), typeName, recordKey.getName()));
					}
				}
			}
			
			// Make sure that we have not exceeded the maximum number of indexes for a type.
			if ( adapterSettings.getMaximumIndexsPerObject() < keys) {
				throw new ConfigurationException(String.format("TypeName \"%2$s\" in %1$s has more keys than the adapter supports", recordSetting.getSettingsId(), typeName));
			}
		}
		
		// Test any 'field' settings for errors.
		final Map<String, FieldSettings> fieldNames = new HashMap<String, FieldSettings>();
		for ( Entry<String, FieldSettings> ent : recordSetting.getFieldSettings().entrySet()) {
			final String fieldName = ent.getKey();
			FieldSettings fieldSettings = ent.getValue();
			
			if ( fieldSettings != null && fieldNames.containsKey(fieldName)) {
				throw new ConfigurationException(String.format("\"%3$s\" FieldName is defined more than once in %1$s:%2$s: ", recordSetting.getSettingsId(), typeName, fieldName));
			}
			if ( fieldSettings != null && fieldName == null) {
				throw new ConfigurationException(String.format("FieldName is null in %1$s:%2$s: ", recordSetting.getSettingsId(), typeName));
			}
			if ( fieldSettings != null && fieldName.isEmpty()) {
				throw new ConfigurationException(String.format("FieldName is empty in %1$s:%2$s: ", recordSetting.getSettingsId(), typeName));
			}
			
			// Field Names should resolve to field meta data within the persisted object.
			final RecordFieldMeta fieldMeta = recordMeta.getFieldByName(fieldName);
			if ( fieldMeta == null) {
				throw new ConfigurationException(String.format("\"%3$s\" FieldName is invalid in %1$s:%2$s: ", recordSetting.getSettingsId(), typeName, fieldName));
			}
			
			// So far so good, just register the field name so we can watch for blatent errors.
			fieldNames.put(fieldName, fieldSettings);
		}
		
		// Validate and Set the strategy and length inside the field meta.  Should throw exceptions to indicate problems.
		validateAndSetFileStoreFields(recordMeta,
									  adapterSettings,
									  policySettings,
									  fieldNames);
		fieldNames.clear();
		
		// The record is registered only after all of its checks pass.
		metaByTypeName.put(typeName, recordMeta);
		return recordMeta;
	}
	
	private final void intializeMetaContainer(StoreSettings storeSettings) throws ConfigurationException {
		final AdapterSettings adapterSettings = storeSettings.getAdapterSettings();
		final PolicySettings policySettings = storeSettings.getPolicySettings();
		final Map<String, RecordSettings> recordSettings = storeSettings.getRecordSettings();
		
		// Replaces the initial ERROR value before any record is validated.
		shapeChangePolicy = policySettings.getShapechangePolicy();
		long persistedObjects = 0;
		
		// Validate all the objects...
		for ( Entry<String, RecordSettings> ent : recordSettings.entrySet()) {
			final String typeName = ent.getKey();
			final RecordSettings recordSetting = ent.getValue();
			
			// Make sure that we dont exceed the child policy for the adapter.  Default always works okay.
			validateRecordSettingsVsAdapterSettings(adapterSettings, typeName, recordSetting);
			// Create a persisted or tagged object representation for meta data.
			RecordMeta recordMeta = createRecordSettings(adapterSettings, policySettings, typeName, recordSetting);
			// Only persisted records count toward the container limit.
			if ( recordMeta.isPersisted()) persistedObjects++;
		}
		
		// Checked after all records are built, so an error in a single record is reported first.
		// For example, three persisted types against a maximum of 2 fail here.
		if ( adapterSettings.getMaximumObjectTypesPerContainer() < persistedObjects) {
			throw new ConfigurationException(String.format("Store Settings %1$s defines more persisted Object types than adapter supports", storeSettings.getSettingsId()));
		}
	}

	/** Create the field data for our Object strategies
	 * 
	 * @param recordMeta
	 * @param adapterSettings
	 * @param policySettings
	 * @param fieldOverrides
	 * @throws ConfigurationException
	 */
	private void validateAndSetFileStoreFields(	RecordMeta recordMeta,
												AdapterSettings adapterSettings,
												PolicySettings policySettings,
												final Map<String, FieldSettings> fieldOverrides) throws ConfigurationException {
		
		// Arguments are field name, type name, settings Id, then the message suffix.
		final String baseErrorFormat = "FieldSettings \"%1$s\" for RecordSettings \"%2$s\" in %3$s %4$s";
		
		for (RecordFieldMeta fieldMeta : recordMeta.getFields()) {
			FieldSettings fieldSettings = fieldOverrides.get(fieldMeta.getName());
			// Set Serialization strategy for field.
			if ( fieldSettings != null&& !SerializationStrategy.DEFAULT.equals(fieldSettings.getSerializationStrategy())) {
				if ( !adapterSettings.supportsSerializationStrategy(fieldSettings.getSerializationStrategy())) {
					throw new ConfigurationException(String.format( baseErrorFormat,
																	fieldMeta.getName(),
																	recordMeta.getTypeName(),
																	fieldSettings.getSettingsId(),
																	"has serialization strategy that is not supported by the adapter"));
				}
				fieldMeta.setSerializationStrategy(fieldSettings.getSerializationStrategy());
			}
			else {
				// The policy default is not checked against the adapter again because
				// validateAdapterSettingsVsPolicySettings already did.
				fieldMeta.setSerializationStrategy(policySettings.getDefaultSerializationStrategy());
			}
			
			// Set the length of the field.
			setFieldSize(	 baseErrorFormat,
							 recordMeta,
							 fieldMeta,
							 adapterSettings,
							 fieldMeta.getName(),
							 fieldSettings);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MetaContainer").append('\n');
		buffer.append("{\n");
		buffer.append('\t').append("shapeChangePolicy:").append(getShapeChangePolicy()).append('\n');
		for ( RecordMeta recordMeta : getRecordMetas()) {
			buffer.append(recordMeta);
		}
		buffer.append("}");
		return buffer.toString();
	}
}
