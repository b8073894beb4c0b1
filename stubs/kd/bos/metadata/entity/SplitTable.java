/*
 * Stand-in for the host platform's SplitTable: a split table of an entity, named
 * <entity table>_<suffix>.
 */
package kd.bos.metadata.entity;

public class SplitTable {

	private final String suffix;

	public SplitTable(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
