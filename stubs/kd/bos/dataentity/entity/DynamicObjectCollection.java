/*
 * Stand-in for the host platform's DynamicObjectCollection: the entry rows of a record.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	public DynamicObjectCollection() {
	}
}
