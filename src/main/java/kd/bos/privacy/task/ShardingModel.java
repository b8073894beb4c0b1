/*
 * One inner join that a task's queries add to reach the table holding the sharding key.
 */
package kd.bos.privacy.task;

public class ShardingModel {

	private String leftTable;

	private String leftAlias;

	private String leftId;

	private String rightAlias;

	private String rightId;

	public void setLeftTable(String leftTable) {
		this.leftTable = leftTable;
	}

	public void setLeftAlias(String leftAlias) {
		this.leftAlias = leftAlias;
	}

	public void setLeftId(String leftId) {
		this.leftId = leftId;
	}

	public void setRightAlias(String rightAlias) {
		this.rightAlias = rightAlias;
	}

	public void setRightId(String rightId) {
		this.rightId = rightId;
	}

	public String genInnerJoin() {
		return " INNER JOIN " + leftTable + " " + leftAlias + " ON " + leftAlias + "." + leftId + " = " + rightAlias + "." + rightId;
	}
}
