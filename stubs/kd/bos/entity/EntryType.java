/*
 * Stand-in for the host platform's EntryType: the type of the entry rows of an entity; its parent
 * is the entity type that holds the entry.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	public EntryType(String name, String alias) {
		super(name, alias);
	}
}
