/*
 * Stand-in for the host platform's collection property: holds the entry rows (of its item type) of
 * a record under its name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty implements ICollectionProperty {

	private final String name;

	private final DynamicObjectType itemType;

	private IDataEntityType parent;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		this.name = name;
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return "";
	}

	@Override
	public String getTableGroup() {
		return "";
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
