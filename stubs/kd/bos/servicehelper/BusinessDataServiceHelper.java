/*
 * Stand-in for the host platform's BusinessDataServiceHelper, and the entity store behind the
 * other data stand-ins: records (DynamicObjects) kept in memory per entity name (the name of the
 * record's type), filled by the host part with save(); loads return the stored records that pass
 * every filter, in the order saved. Records carry all their properties, so the select list
 * projects nothing here.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

	/**
	 * The first stored record of the entity that passes the filters, or null.
	 */
	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		DynamicObject[] records = load(entityName, null, filters);
		return records.length == 0 ? null : records[0];
	}

	/**
	 * The stored records of the entity that pass every filter (an empty array passes all).
	 */
	public static synchronized DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject record : STORE.getOrDefault(entityName, new ArrayList<>())) {
			if (matches(record, filters)) {
				found.add(record);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	/**
	 * Host side: stores the records under their type's name; a record replaces the stored one with
	 * the same primary key.
	 */
	public static synchronized void save(DynamicObject... records) {
		for (DynamicObject record : records) {
			List<DynamicObject> list = STORE.computeIfAbsent(record.getDynamicObjectType().getName(), k -> new ArrayList<>());
			Object pk = record.getPkValue();
			list.removeIf(r -> pk != null && Objects.equals(pk, r.getPkValue()));
			list.add(record);
		}
	}

	/**
	 * Host side: removes the stored records of the entity that pass every filter (an empty array
	 * removes all).
	 */
	public static synchronized void delete(String entityName, QFilter[] filters) {
		List<DynamicObject> list = STORE.get(entityName);
		if (list != null) {
			list.removeIf(r -> matches(r, filters));
		}
	}

	private static boolean matches(DynamicObject record, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (!filter.test(record)) {
					return false;
				}
			}
		}
		return true;
	}
}
