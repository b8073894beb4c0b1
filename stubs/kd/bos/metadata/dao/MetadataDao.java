/*
 * Stand-in for the host platform's MetadataDao: a registry of entity design metadata, filled by the
 * host part; each registered entity number gets an id under which its EntityMetadata is read.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private static final Map<String, String> IDS = new ConcurrentHashMap<>();

	private static final Map<String, EntityMetadata> METAS = new ConcurrentHashMap<>();

	/**
	 * The id of the entity number (a form and its entity share it), or null when unknown.
	 */
	public static String getIdByNumber(String number, MetaCategory category) {
		return number == null ? null : IDS.get(number);
	}

	/**
	 * The entity metadata of the id, or null when unknown or for another category.
	 */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		if (id == null || category != MetaCategory.Entity) {
			return null;
		}
		return METAS.get(id);
	}

	/**
	 * Host side: registers (or replaces) the design metadata of an entity number; returns its id.
	 */
	public static String register(String number, EntityMetadata metadata) {
		String id = IDS.computeIfAbsent(number, k -> String.valueOf(NEXT_ID.getAndIncrement()));
		METAS.put(id, metadata);
		return id;
	}
}
