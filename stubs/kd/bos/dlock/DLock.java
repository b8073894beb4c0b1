/*
 * Stand-in for the host platform's DLock: a lock per key, shared by all threads of this JVM.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class DLock {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	public static DLock create(String key, String description) {
		return new KeyLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
	}

	public abstract void lock();

	public abstract void unlock();

	private static class KeyLock extends DLock {

		private final ReentrantLock lock;

		KeyLock(ReentrantLock lock) {
			this.lock = lock;
		}

		@Override
		public void lock() {
			lock.lock();
		}

		@Override
		public void unlock() {
			lock.unlock();
		}
	}
}
