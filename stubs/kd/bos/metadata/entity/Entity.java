/*
 * Stand-in for the host platform's Entity: design metadata of an entity or entry, with its table
 * name, split tables and primary key type (0 for a string key).
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<A, B> {

	private final String tableName;

	private final int pkType;

	private final List<SplitTable> splitTables = new ArrayList<>();

	public Entity(String tableName, int pkType) {
		this.tableName = tableName;
		this.pkType = pkType;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The entity's split tables; the host part adds to this list.
	 */
	public List<SplitTable> getSplitTables() {
		return splitTables;
	}

	public int getPkType() {
		return pkType;
	}
}
