/*
 * Stand-in for the host platform's FilterType: the operator of a sharding hint condition.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	in_range
}
