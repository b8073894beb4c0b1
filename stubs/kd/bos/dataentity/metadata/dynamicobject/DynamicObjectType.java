/*
 * Stand-in for the host platform's DynamicObjectType: the type of a record, with its name (entity
 * number), table name (alias), parent type, properties and primary key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType {

	private final String name;

	private final String alias;

	private IDataEntityType parent;

	private final List<IDataEntityProperty> properties = new ArrayList<>();

	private DynamicProperty primaryKey;

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	/**
	 * Host side: sets the owning type (done by addProperty for an entry's item type).
	 */
	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public List<IDataEntityProperty> getProperties() {
		return properties;
	}

	/**
	 * Host side: adds a property to the type.
	 */
	public void addProperty(DynamicProperty property) {
		property.setParent(this);
		properties.add(property);
	}

	/**
	 * Host side: adds an entry (collection) property; its item type gets this type as its parent.
	 */
	public void addProperty(DynamicCollectionProperty property) {
		property.setParent(this);
		property.getItemType().setParent(this);
		properties.add(property);
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Host side: adds the primary key property to the type.
	 */
	public void setPrimaryKey(DynamicProperty primaryKey) {
		addProperty(primaryKey);
		this.primaryKey = primaryKey;
	}

	/**
	 * The simple property of that name, or null.
	 */
	public DynamicProperty getProperty(String name) {
		for (IDataEntityProperty p : properties) {
			if (p instanceof DynamicProperty && p.getName().equals(name)) {
				return (DynamicProperty) p;
			}
		}
		return null;
	}
}
