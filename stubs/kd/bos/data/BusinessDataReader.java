/*
 * Stand-in for the host platform's BusinessDataReader: reads records from the entity store
 * stand-in (BusinessDataServiceHelper).
 */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

	/**
	 * Primary key -> record, for the records of the entity that pass every filter.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
		Map<Object, DynamicObject> records = new LinkedHashMap<>();
		for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
			records.put(record.getPkValue(), record);
		}
		return records;
	}

	/**
	 * The record of the entity with that primary key (compared by value or text), or null.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
		for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[0])) {
			Object recordPk = record.getPkValue();
			if (pk != null && recordPk != null && (pk.equals(recordPk) || pk.toString().equals(recordPk.toString()))) {
				return record;
			}
		}
		return null;
	}
}
