/*
 * Stand-in for the host platform's QFilter: a filter on a record's property; the entity store
 * stand-in applies it with test(). "=" is the only compare operator.
 */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/**
	 * Host side: whether the record passes; values are equal when equal or of equal text (so 1L
	 * matches 1 and "1").
	 */
	public boolean test(DynamicObject record) {
		if (!"=".equals(cp)) {
			throw new UnsupportedOperationException("compare operator not supported: " + cp);
		}
		Object v = record.get(property);
		return Objects.equals(v, value) || (v != null && value != null && v.toString().equals(value.toString()));
	}
}
