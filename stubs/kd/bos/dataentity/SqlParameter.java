/*
 * Stand-in for the host platform's SqlParameter of the entity layer: a bind value with its
 * java.sql.Types code, bound by the DB stand-in with that type.
 */
package kd.bos.dataentity;

public class SqlParameter {

	private final String name;
	private final int sqlType;
	private Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.sqlType = sqlType;
		this.value = value;
	}

	public SqlParameter(int sqlType, Object value) {
		this(null, sqlType, value);
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
