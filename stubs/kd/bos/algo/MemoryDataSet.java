/*
 * Stand-in for the host platform's DataSet implementation: rows held fully in memory, so the
 * DataSet stays usable after the connection or transaction that read it is gone. Column names
 * match case-insensitively; an unknown column is an error.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Copies each row map into a case-insensitive row when built, so later changes to the caller's
 * maps do not show; the rows can be walked only once, and close releases nothing.
 */
public class MemoryDataSet implements DataSet {

	private final Iterator<Row> rows;

	public MemoryDataSet(List<Map<String, Object>> rows) {
		List<Row> list = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			list.add(new MemoryRow(row));
		}
		this.rows = list.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		if (!rows.hasNext()) {
			throw new NoSuchElementException("DataSet has no more rows");
		}
		return rows.next();
	}

	@Override
	public void close() {
	}

	private static class MemoryRow implements Row {

		private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		MemoryRow(Map<String, Object> values) {
			this.values.putAll(values);
		}

		@Override
		public Object get(String column) {
			if (!values.containsKey(column)) {
				throw new IllegalArgumentException("Row has no column " + column + ", columns: " + values.keySet());
			}
			return values.get(column);
		}

		@Override
		public String getString(String column) {
			Object v = get(column);
			return v == null ? null : v.toString();
		}

		@Override
		public Integer getInteger(String column) {
			Object v = get(column);
			if (v == null || v instanceof Integer) {
				return (Integer) v;
			}
			return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
		}

		@Override
		public Long getLong(String column) {
			Object v = get(column);
			if (v == null || v instanceof Long) {
				return (Long) v;
			}
			return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
		}
	}
}
