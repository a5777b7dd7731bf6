/*
 * Resolves configured type names to managed classes and builds JDBC record metadata for them.
 * getType loads the named class and rejects anything that is not a managed class; getRecordMeta
 * then passes the class, name and settings to a builder. The builder gathers fields and keys, sets
 * the identity key and orders the fields before constructing the metadata.
 */
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.PolicySettings;
import com.tibco.ep.dtm.configuration.store.file.RecordSettings;
import com.tibco.ep.dtm.store.file.meta.field.jdbc.JDBCRecordFieldMetaFactory;

public class JDBCRecordMetaFactory implements RecordMetaFactory {

	/**
	 * One field factory instance is shared by every builder this factory creates.
	 */
	private final JDBCRecordFieldMetaFactory recordFieldFactory = new JDBCRecordFieldMetaFactory();

	@Override
	public RecordMeta getRecordMeta(Class<?> type, PolicySettings policySettings, String typeName,
			RecordSettings recordSetting) throws ConfigurationException {
		return new JDBCRecordMetaBuilder(recordFieldFactory).setType(type).setTypeName(typeName).setPolicySettings(policySettings).setRecordSettings(recordSetting).build();
	}

	public static class JDBCRecordMetaBuilder extends DefaultRecordMetaFactory.DefaultRecordMetaBuilder{

		public JDBCRecordMetaBuilder(JDBCRecordFieldMetaFactory recordFieldFactory) {
			super(recordFieldFactory);
		}

		/**
		 * The three steps run before construction, so JDBCRecordMeta receives a builder whose
		 * fields, identity key and ordering are already set.
		 */
		@Override
		public JDBCRecordMeta build() throws ConfigurationException {
			// Get all the fields that are defined for this type.
			intializeFieldsAndKeys();

			// Determine the identity key
			setIdentityKey();

			// Order the fields
			orderFields();

			// Create the record metadata
			return new JDBCRecordMeta(this);
		}
	}

	@Override
	public Class<?> getType(String typeName, RecordSettings recordSetting) throws ConfigurationException {
		// Determine the class type
		Class<?> type = null;
		try
		{
			// A failed load becomes a ConfigurationException naming the settings id and type name.
			type = Class.forName(typeName);
		}
		catch (ClassNotFoundException e)
		{
			// Format arguments are positional: %1$s is the settings id and %2$s the type name.
			throw new ConfigurationException(
					String.format("No class definition found for typeName \"%2$s\" in %1$s: %3$s", 
							recordSetting.getSettingsId(), typeName, e.getMessage()));
		}
		// A class that loads but is not managed is also rejected.
		if (!ManagedObject.isManagedClass(type))
		{
			throw new ConfigurationException(
			String.format("TypeName %2$s is not a Managed type in %1$s", recordSetting.getSettingsId(), typeName));
		}
		return type;
	}

}
