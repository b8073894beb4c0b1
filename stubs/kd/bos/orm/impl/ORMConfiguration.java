/*
 * Stand-in for the host platform's ORMConfiguration: tells the multilingual row type of an entity,
 * whose table is its parent's table with "_l" appended.
 */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ORMConfiguration {

	public static boolean isMultiLangDataEntityType(IDataEntityType type) {
		IDataEntityType parent = type.getParent();
		return parent != null && type.getAlias() != null && type.getAlias().equalsIgnoreCase(parent.getAlias() + "_l");
	}
}
