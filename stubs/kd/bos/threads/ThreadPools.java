/*
 * Stand-in for the host platform's ThreadPools: runs a task once on a shared pool of daemon
 * threads; a failing task is logged.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

	private static final Log log = LogFactory.getLog(ThreadPools.class);

	private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "ThreadPools");
		thread.setDaemon(true);
		return thread;
	});

	public static void executeOnce(String name, Runnable task) {
		POOL.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				log.error(name + " failed", t);
			}
		});
	}
}
