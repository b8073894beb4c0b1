/*
 * Stand-in for the host platform's MainEntityType: the type of a main entity (bill or base data).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name, String alias) {
		super(name, alias);
	}

	/**
	 * The property of that name on the entity or on any of its entries, or null.
	 */
	public IDataEntityProperty findProperty(String name) {
		return findProperty(this, name);
	}

	private static IDataEntityProperty findProperty(IDataEntityType type, String name) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof ICollectionProperty) {
				IDataEntityProperty found = findProperty(((ICollectionProperty) p).getItemType(), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
