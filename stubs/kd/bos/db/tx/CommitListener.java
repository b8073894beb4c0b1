/*
 * Stand-in for the host platform's CommitListener: called when the thread's outermost
 * transaction ends.
 */
package kd.bos.db.tx;

public interface CommitListener {

	void onEnded(boolean rollbacked);
}
