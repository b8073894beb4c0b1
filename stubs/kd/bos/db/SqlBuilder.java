/*
 * Stand-in for the host platform's SqlBuilder: SQL text with its bind values, in order.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String sql, Object... params) {
		this.sql.append(sql);
		if (params != null) {
			Collections.addAll(this.params, params);
		}
		return this;
	}

	public SqlBuilder appendIn(String column, Collection<?> values) {
		sql.append(' ').append(column).append(" IN (");
		if (values.isEmpty()) {
			sql.append("NULL");
		}
		int i = 0;
		for (Object value : values) {
			sql.append(i++ == 0 ? "?" : ",?");
			params.add(value);
		}
		sql.append(')');
		return this;
	}

	public SqlBuilder appendIn(String column, Object[] values) {
		return appendIn(column, Arrays.asList(values));
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}
}
