/*
 * Stand-in for the host platform's IDataEntityType: an entity type (main entity, entry, sub-entry,
 * multilingual rows) with its number, table name (alias), parent, properties and primary key.
 */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {

	String getName();

	String getAlias();

	IDataEntityType getParent();

	List<IDataEntityProperty> getProperties();

	ISimpleProperty getPrimaryKey();
}
