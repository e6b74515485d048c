package veg.network.mediaplayer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of worker threads. close() interrupts the running tasks and returns at once: it
 * is called on the UI thread while tasks may be waiting for that thread.
 */
public class ThreadPool {
	private final ExecutorService executor;

	public ThreadPool(int nThreads) {
		executor = Executors.newFixedThreadPool(nThreads);
	}

	public void runTask(Runnable task) {
		executor.execute(task);
	}

	public void close() {
		executor.shutdownNow();
	}
}
