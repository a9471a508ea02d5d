package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in of Bukkit's scheduler: tasks run on the server's main thread, counted in ticks.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    private static class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long next;

        Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    /** Runs the task once, on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(new Task(plugin, task, currentTick + 1, 0));
    }

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks. */
    public void scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // Returns nothing here, unlike Bukkit, which gives the task's id for cancelling.
        tasks.add(new Task(plugin, task, currentTick + Math.max(delay, 1), Math.max(period, 1)));
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** One tick of the main thread: runs the tasks that are due. */
    public void mainThreadHeartbeat() {
        currentTick++;
        for (Task task : tasks) {
            if (task.next > currentTick)
                continue;
            if (task.period == 0)
                tasks.remove(task);
            else
                task.next += task.period;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
