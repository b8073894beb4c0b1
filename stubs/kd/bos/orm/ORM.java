/*
 * Stand-in for the host platform's ORM: queries records of the entity store stand-in
 * (BusinessDataServiceHelper) into an in-memory DataSet with one column per selected property.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class ORM {

	public static ORM create() {
		return new ORM() {
		};
	}

	/**
	 * Rows of the selected properties (comma separated) of the records that pass every filter, in
	 * the order stored; orderBy is not applied.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String field : selectFields.split(",")) {
				row.put(field.trim(), record.get(field.trim()));
			}
			rows.add(row);
		}
		return new MemoryDataSet(rows);
	}
}
