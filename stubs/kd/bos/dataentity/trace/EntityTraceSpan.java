/*
 * Stand-in for the host platform's EntityTraceSpan: a tracing span that records tags; stand-in
 * spans are never realtime.
 */
package kd.bos.dataentity.trace;

public interface EntityTraceSpan extends AutoCloseable {

	boolean isRealtime();

	void addLocaleTag(String key, Object value);

	@Override
	void close();
}
