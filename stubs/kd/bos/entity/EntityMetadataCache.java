/*
 * Stand-in for the host platform's EntityMetadataCache: a registry of runtime entity types by
 * entity number, filled by the host part.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/**
	 * The registered type of the entity, or null.
	 */
	public static MainEntityType getDataEntityType(String entityNumber) {
		return TYPES.get(entityNumber);
	}

	/**
	 * Host side: registers an entity type under its name.
	 */
	public static void putDataEntityType(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}
}
