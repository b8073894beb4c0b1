/*
 * Stand-in for the host platform's QueryEntityType: the type of query results over an entity.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

	private final String entityName;

	public QueryEntityType(String name, String entityName) {
		super(name, null);
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}
}
