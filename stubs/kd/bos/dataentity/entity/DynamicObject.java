/*
 * Stand-in for the host platform's DynamicObject: a record, i.e. a map of values keyed by property
 * name over a DynamicObjectType; the primary key is the value of the type's primary key property.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object get(String prop) {
		return values.get(prop);
	}

	public void set(String prop, Object value) {
		values.put(prop, value);
	}

	public Object getPkValue() {
		ISimpleProperty pk = type.getPrimaryKey();
		return pk == null ? null : values.get(pk.getName());
	}

	public String getString(String prop) {
		Object value = values.get(prop);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String prop) {
		Object value = values.get(prop);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public long getLong(String prop) {
		Object value = values.get(prop);
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(value.toString());
	}

	/**
	 * The entry rows under prop; an empty collection is created on first use.
	 */
	public DynamicObjectCollection getDynamicObjectCollection(String prop) {
		Object value = values.get(prop);
		if (value == null) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			values.put(prop, rows);
			return rows;
		}
		return (DynamicObjectCollection) value;
	}
}
