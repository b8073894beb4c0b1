/*
 * Stand-in for the host platform's ICollectionProperty: a property holding entry rows of an item
 * type.
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
