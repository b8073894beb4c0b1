/*
 * Stand-in for the host platform's EntityMetadata: design metadata of an entity: its root entity
 * (the first one given), all its entities (root and entries) and its DB route key.
 */
package kd.bos.metadata.entity;

import java.util.Arrays;
import java.util.List;

public class EntityMetadata {

	private final String dbRouteKey;

	private final List<Entity<?, ?>> entitys;

	public EntityMetadata(String dbRouteKey, Entity<?, ?>... entitys) {
		this.dbRouteKey = dbRouteKey;
		this.entitys = Arrays.asList(entitys);
	}

	public Entity<?, ?> getRootEntity() {
		return entitys.isEmpty() ? null : entitys.get(0);
	}

	public List<Entity<?, ?>> getEntitys() {
		return entitys;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}
}
