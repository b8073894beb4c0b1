/*
 * Stand-in for the host platform's SubEntryType: the type of the rows of an entry inside an entry.
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {

	public SubEntryType(String name, String alias) {
		super(name, alias);
	}
}
