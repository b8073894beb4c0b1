/*
 * Stand-in for the host platform's HintCondition: a sharding hint condition (column, operator,
 * values: a list or an array).
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

	private final String column;

	private final FilterType filterType;

	private final Object values;

	public HintCondition(String column, FilterType filterType, Object values) {
		this.column = column;
		this.filterType = filterType;
		this.values = values;
	}
}
