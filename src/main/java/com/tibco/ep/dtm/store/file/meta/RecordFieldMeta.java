package com.tibco.ep.dtm.store.file.meta;

import com.tibco.ep.dtm.configuration.store.file.SerializationStrategy;
import com.tibco.ep.dtm.store.file.SQLHelper;

import java.lang.reflect.Field;

/** A field Meta object.
 */
public class RecordFieldMeta {

	/**
	 * Strategy, length and key flag are changed after construction. The container fills in
	 * strategy and length.
	 */
	private final String alias;
	private final String name;
	private final FieldType fieldType;
	private final Class<?> type;
	private boolean keyField = false; // true if this field belongs to a key
	private long length = 0; // 0 until a length is set
	private SerializationStrategy serializationStrategy = SerializationStrategy.DEFAULT;
	
	/** Marks a null field */
	public static final short NULL_INDICATOR = -1;
	/** Marks a field with a valid value */
	public static final short NOT_NULL_INDICATOR = 0;
	
	/**
	 * Declaring class simple name and field name, upper-cased and joined by '_': field id of class
	 * Order gives ORDER_ID before SQLHelper.
	 */
	private static String generateAlias(Field field) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(field.getDeclaringClass().getSimpleName().toUpperCase());
		buffer.append('_');
		buffer.append(field.getName().toUpperCase());
		// Strip out any fun chars that the driver might not like.
		return SQLHelper.getSQLSafeName(buffer.toString());
	}
	
	/**
	 * An inherited field keeps the alias of the class that declares it.
	 */
	public RecordFieldMeta(Field field) {
		this(field.getName(),
			 field.getType(),
			 generateAlias(field));
	}
	/**
	 * For subclasses that supply their own alias. The field type is derived from the class.
	 */
	protected RecordFieldMeta(final String name,
							  final Class<?> type,
							  final String alias) {
		this.name = name;
		this.type = type;
		fieldType = FieldType.getFieldType(type);
		this.alias = alias;
	}
	
	/** @return alias name in the context of the persistence provider */
	public String getAlias() {
		return alias;
	}
	/** @return FieldType */
	public FieldType getFieldType() {
		return fieldType;
	}
	/** @return the field length, 0 if no length has been set or none applies. */
	public long getLength() {
		return length;
	}
	/** @return field name */
	public String getName() {
		return name;
	}
	/** @return the serialization strategy to be used to turn the object into persistence data. */
	public SerializationStrategy getSerializationStrategy() {
		return serializationStrategy;
	}
	/** @return the class of this field */
	public Class<?> getType() {
		return type;
	}
	/** @return true if this field belongs to a key. */
	public boolean isKeyField() {
		return keyField;
	}
	/** Set the field size, if 0 then its not been set.
	 * 
	 * @param size the field length, 0 if no length applies.
	 */
	public void setLength(long size) {
		this.length = size;
	}
	/** Set the serialization strategy. */
	public void setSerializationStrategy(SerializationStrategy serializationStrategy) {
		this.serializationStrategy = serializationStrategy;
	}
	/** Mark this field as belonging to the given key */
	void addRecordKeyMeta(RecordKeyMeta keyMeta) {
		// The key itself is not kept. Repeated calls only set the flag again.
		keyField = true;
	}
	/** @return true if this field is a null indicator field. */
	public boolean isNullIndicatorField() {
		// Returns false here, and these three methods are not final, so subclasses can add a null
		// indicator field.
		return false;
	}
	
	/** @return true if this field has a null indicator field. */
	public boolean hasNullIndicatorField() {
		return false;
	}
	/** @return the field used to indicate a value is null indicator that the field data is null */
	public RecordFieldMeta getNullIndicatorField() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\t\t").append(RecordFieldMeta.class.getSimpleName()).append(" :").append(getName()).append('\n');
		buffer.append("\t\t{\n");
		
		buffer.append("\t\t\t").append("alias:").append(getAlias()).append('\n');
		buffer.append("\t\t\t").append("length:").append(getLength()).append('\n');
		buffer.append("\t\t\t").append("type:").append(getType()).append('\n');
		buffer.append("\t\t\t").append("fieldType:").append(getFieldType()).append('\n');
		buffer.append("\t\t\t").append("defaultSerializationStrategy:").append(getSerializationStrategy()).append('\n');
		buffer.append("\t\t\t").append("keyField:").append(isKeyField()).append('\n');
		

		buffer.append("\t\t}\n");
		
		return buffer.toString();
	}
	
}
