/*
 * Stand-in for the host platform's CreaterProp: the creator field; its value is the creating
 * user's record (a DynamicObject whose primary key is the user id).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CreaterProp extends DynamicProperty {

	public CreaterProp(String name, String alias) {
		super(name, alias, DynamicObject.class);
	}
}
