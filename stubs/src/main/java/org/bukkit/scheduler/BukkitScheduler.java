// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Time passes only by tick; a task runs once on the tick it is due. */
public class BukkitScheduler {
	private long now;
	private final List<Long> due = new ArrayList<Long>();
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		due.add(now + delay);
		tasks.add(task);
		return tasks.size();
	}

	public void tick(int ticks) {
		for (int t = 0; t < ticks; t++) {
			now++;
			for (int i = 0; i < tasks.size(); i++) {
				if (due.get(i) <= now) {
					due.remove(i);
					Runnable task = tasks.remove(i--);
					try {
						task.run();
					} catch (RuntimeException e) {
						Bukkit.getLogger().log(Level.WARNING, "A scheduled task failed", e);
					}
				}
			}
		}
	}

	/** Drops the tasks of the plugin being disabled. */
	public void clear() {
		due.clear();
		tasks.clear();
	}
}
