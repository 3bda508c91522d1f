// Stand-in server: the tick scheduler (tasks queued from any thread, run in order on the main thread).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public long getCurrentTick() { return currentTick; }

    /** Advances one tick and runs every task due by then, earliest first, in the order they were queued. */
    public void tick() {
        // Time moves only when a caller runs tick(), unlike a server, whose main thread ticks on
        // its own.
        currentTick++;
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.nextTick <= currentTick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task t : due) {
            // The next run is set before running, so ticks run inside a task (a console's tick) do not run it again.
            if (t.cancelled || t.nextTick > currentTick) continue;
            t.nextTick = t.period > 0 ? currentTick + t.period : Long.MAX_VALUE;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                StandInServer.LOG.log(Level.WARNING, "Task #" + t.id + " for " + name(t.plugin) + " generated an exception", e);
            }
            if (t.period <= 0) t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    private static String name(Plugin plugin) { return plugin == null ? "server" : plugin.getName(); }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task t = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period);
        incoming.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here, so the task repeats every tick, unlike Bukkit, which
        // treats a negative period as run-once and only a period of 0 as 1.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 0, -1);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : incoming) if (t.id == taskId) t.cancel();
        for (Task t : List.copyOf(tasks)) if (t.id == taskId) t.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : incoming) if (t.plugin == plugin) t.cancel();
        for (Task t : List.copyOf(tasks)) if (t.plugin == plugin) t.cancel();
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return plugin; }

        @Override
        public boolean isSync() { return true; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelled = true; }
    }
}
