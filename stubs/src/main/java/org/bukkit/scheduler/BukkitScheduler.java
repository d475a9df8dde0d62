// Stand-in for the Bukkit API's scheduler; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on the server's main thread, tick by tick.
 */
public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<Task>();
	private long currentTick;

	/**
	 * A task, the plug-in that owns it and the tick it runs next.
	 */
	private static class Task {
		final JavaPlugin plugin;
		final Runnable runnable;
		final long period;
		long due;

		Task(JavaPlugin plugin, Runnable runnable, long due, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.due = due;
			this.period = period;
		}
	}

	public void runTask(JavaPlugin plugin, Runnable task) {
		schedule(plugin, task, 1, 0);
	}

	public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
		schedule(plugin, task, delay, 0);
	}

	/**
	 * Runs task after delay ticks (at least one), then every period ticks when period is above 0.
	 */
	synchronized void schedule(JavaPlugin plugin, Runnable task, long delay, long period) {
		// A period of 0 runs the task once here, while Bukkit's runTaskTimer repeats it every
		// tick.
		tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), period));
	}

	/**
	 * Drops the tasks of a plug-in, or those that run the given runnable.
	 */
	public synchronized void cancel(Object owner) {
		tasks.removeIf(task -> task.plugin == owner || task.runnable == owner);
	}

	/**
	 * Passes one tick: runs each task that is due.
	 */
	public void tick() {
		List<Task> due = new ArrayList<Task>();
		synchronized(this) {
			currentTick++;
			for(Task task: tasks) {
				if(task.due <= currentTick) {
					due.add(task);
				}
			}
		}
		for(Task task: due) {
			task.runnable.run();
			synchronized(this) {
				if(task.period > 0 && tasks.contains(task)) {
					task.due += task.period;
				}
				else {
					tasks.remove(task);
				}
			}
		}
	}
}
