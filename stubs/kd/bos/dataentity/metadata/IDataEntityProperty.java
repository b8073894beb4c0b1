/*
 * Stand-in for the host platform's IDataEntityProperty: a property of an entity type, with its
 * logical name, DB column alias, table group and owning type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();

	String getAlias();

	String getTableGroup();

	IDataEntityType getParent();
}
