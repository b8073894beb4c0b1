/*
 * Stand-in for the host platform's CacheConfigInfo: the settings of a local memory cache region.
 * The in-memory stand-in honours the timeout (entries older than it are dropped on read) and
 * ignores the item limit.
 */
package kd.bos.cache;

public class CacheConfigInfo {

	private int timeout;

	private int maxItemSize;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void setMaxItemSize(int max) {
		this.maxItemSize = max;
	}
}
