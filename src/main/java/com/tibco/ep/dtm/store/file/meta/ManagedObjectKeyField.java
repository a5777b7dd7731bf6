package com.tibco.ep.dtm.store.file.meta;

/**
 * This class holds the values of the key fields; it is just a pair of key name/value.
 */

public class ManagedObjectKeyField
{
	public final String name;
	public final Object value;
	/**
	 * Both references are final, so a pair cannot be re-pointed after construction.
	 */
	public ManagedObjectKeyField(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
}
