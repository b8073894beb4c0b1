/*
 * Stand-in for the host platform's DistributeCacheHAPolicy: options for a distributed cache
 * region, which the in-memory stand-in has no use for.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean first, boolean second) {
	}
}
