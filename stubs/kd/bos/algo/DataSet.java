/*
 * Stand-in for the host platform's DataSet: a forward-only cursor over query rows.
 */
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

	boolean hasNext();

	Row next();

	@Override
	void close();
}
