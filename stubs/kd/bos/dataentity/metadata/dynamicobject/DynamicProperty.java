/*
 * Stand-in for the host platform's DynamicProperty: a property of a DynamicObjectType with its name,
 * DB column alias, Java value type and table group; its value in a record is the record's value
 * under the property's name (a DynamicObject for base data).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {

	private final String name;

	private final String alias;

	private final Class<?> propertyType;

	private String tableGroup = "";

	private IDataEntityType parent;

	public DynamicProperty(String name, String alias, Class<?> propertyType) {
		this.name = name;
		this.alias = alias;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	/**
	 * Host side: the Java type of the property's values.
	 */
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	/**
	 * Host side: puts the property's column into the split table group.
	 */
	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public Object getValueFast(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}
}
