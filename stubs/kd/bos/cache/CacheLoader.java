/*
 * Stand-in for the host platform's CacheLoader: loads a value that ThreadCache then keeps.
 */
package kd.bos.cache;

public interface CacheLoader<T> {

	T load();
}
