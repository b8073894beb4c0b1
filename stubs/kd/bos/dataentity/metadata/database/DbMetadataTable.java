/*
 * Stand-in for the host platform's DbMetadataTable: the DB table of an entity type, with its columns
 * split by table group ("" is the table itself, a group g is the split table <name>_g), its primary
 * key and its relation to a parent table. toString() gives the table's name.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class DbMetadataTable {

	private final String name;

	private final Map<String, List<DbMetadataColumn>> columnsByGroup = new LinkedHashMap<>();

	private DbMetadataColumn primaryKey;

	private DbMetadataRelation parentRelation;

	private EntityTypeMapHelper dataEntityTypeMap;

	public DbMetadataTable(String name) {
		this.name = name;
		columnsByGroup.put("", new ArrayList<>());
	}

	public String getName() {
		return name;
	}

	public List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup() {
		List<Tuple<String, DbMetadataColumn[]>> groups = new ArrayList<>();
		for (Map.Entry<String, List<DbMetadataColumn>> e : columnsByGroup.entrySet()) {
			groups.add(new Tuple<>(e.getKey(), e.getValue().toArray(new DbMetadataColumn[0])));
		}
		return groups;
	}

	/**
	 * Host side: adds a column to the table group (null or "" for the table itself).
	 */
	public void addColumn(String tableGroup, DbMetadataColumn column) {
		columnsByGroup.computeIfAbsent(tableGroup == null ? "" : tableGroup, k -> new ArrayList<>()).add(column);
	}

	/**
	 * Host side: the column of that name in any table group, or null.
	 */
	public DbMetadataColumn getColumn(String columnName) {
		for (List<DbMetadataColumn> columns : columnsByGroup.values()) {
			for (DbMetadataColumn column : columns) {
				if (column.getName().equalsIgnoreCase(columnName)) {
					return column;
				}
			}
		}
		return null;
	}

	public DbMetadataColumn getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(DbMetadataColumn primaryKey) {
		this.primaryKey = primaryKey;
	}

	public DbMetadataRelation getParentRelation() {
		return parentRelation;
	}

	public void setParentRelation(DbMetadataRelation parentRelation) {
		this.parentRelation = parentRelation;
	}

	public EntityTypeMapHelper getDataEntityTypeMap() {
		return dataEntityTypeMap;
	}

	public void setDataEntityTypeMap(EntityTypeMapHelper dataEntityTypeMap) {
		this.dataEntityTypeMap = dataEntityTypeMap;
	}

	@Override
	public String toString() {
		return name;
	}
}
