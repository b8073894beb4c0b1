/*
 * Stand-in for the host platform's Row: one row of a DataSet, read by column name.
 */
package kd.bos.algo;

public interface Row {

	Object get(String column);

	String getString(String column);

	Integer getInteger(String column);

	Long getLong(String column);
}
