package com.miratra.processors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.miratra.log.ILog;

/**
 * Runs tasks on one background daemon thread after a delay. Scheduling a task that is still
 * waiting replaces its pending run, so it runs once, after the new delay.
 */
public class DelayedTasks {

	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "DelayedTasks");
		t.setDaemon(true);
		return t;
	});
	private static final Map<Runnable, ScheduledFuture<?>> pending = new HashMap<Runnable, ScheduledFuture<?>>();

	static {
		executor.setRemoveOnCancelPolicy(true);
	}

	private DelayedTasks() {
	}

	/**
	 * Runs the task once after delay milliseconds, cancelling a run of it that has not started yet.
	 */
	public static void rescheduleTask(final Runnable task, long delay) {
		synchronized (pending) {
			ScheduledFuture<?> old = pending.remove(task);
			if (old != null) {
				old.cancel(false);
			}
			ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
			self[0] = executor.schedule(() -> {
				synchronized (pending) {
					if (pending.get(task) == self[0]) pending.remove(task);
				}
				try {
					task.run();
				}
				catch (Throwable t) {
					ILog.log(ILog.ERROR, DelayedTasks.class, t);
				}
			}, Math.max(0, delay), TimeUnit.MILLISECONDS);
			pending.put(task, self[0]);
		}
	}
}
