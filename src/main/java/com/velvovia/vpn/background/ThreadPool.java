/*
 * Runs queued Thread objects on a fixed-size executor fed by a single dispatcher thread. Callers
 * get the shared instance, enqueue tasks and call start() once; tasks enqueued earlier wait until
 * then. The dispatcher takes tasks from a LinkedList guarded by its own lock, and when the list is
 * empty it sleeps 5 seconds, so a new task can wait up to that long. Interrupting the dispatcher
 * ends its loop, and the finally block shuts the executor down.
 */
package com.velvovia.vpn.background;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static ThreadPool instance;
	private static LinkedList<Thread> taskQueue;

	private static int minSize = 1;
	private static int maxSize = 10;

	private int poolSize;
	private final int sleepMillis = 5000;
	private ExecutorService executor;
	private Thread dispatcher;

	private boolean running = true;

	private class PoolDispatcher implements Runnable {

		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					running = taskQueue.size() > 0;
					if (!running) {
						try {
							Thread.sleep(sleepMillis);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					} else {
						Thread item;
						try {
							item = poll();
							if (item != null) {
								// execute() runs the Thread's run() method on a pool worker, so
								// the Thread object itself is never started.
								executor.execute(item);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				executor.shutdown();
			}
		}

	}

	private ThreadPool(int size) {
		if (size < minSize) {
			poolSize = minSize;
		}

		if (size > maxSize) {
			poolSize = maxSize;
		}

		poolSize = size;
		executor = Executors.newFixedThreadPool(poolSize);
		taskQueue = new LinkedList<Thread>();
	}

	public static ThreadPool getInstance() {
		if (instance == null) {
			synchronized (ThreadPool.class) {
				if (instance == null) {
					instance = new ThreadPool(8);
				}
			}
		}

		return instance;
	}

	public void enqueue(Thread item) {
		synchronized (taskQueue) {
			taskQueue.add(item);
		}
	}

	private Thread poll() {
		Thread item = null;
		synchronized (taskQueue) {
			if (taskQueue.size() > 0) {
				// Taking from the tail makes the order last-in first-out: the newest task runs
				// first.
				item = taskQueue.removeLast();
			}
		}
		return item;
	}

	public void start() {
		if (dispatcher == null) {
			dispatcher = new Thread(new PoolDispatcher());
			dispatcher.start();
		}
	}
}
