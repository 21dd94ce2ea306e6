/*
 * The stand-in server's scheduler. Its clock is the tick count, which moves only when the server
 * lets ticks pass. A plain task runs on the thread passing the tick once its delay is over (at the
 * earliest on the next tick); an asynchronous task is handed to a thread pool when its delay is
 * over. Timers then come back every period.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    // Both guarded by this: plug-ins schedule from asynchronous tasks too.
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private long now;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = now + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                server.log(Level.WARNING, "A task of " + plugin.getName() + " failed", e);
            }
        }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " is not enabled, so it may not schedule tasks");
        }
        Task t = new Task(plugin, body, async, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    /** One tick: the due tasks run (or start, if asynchronous) in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.cancelled || t.due <= now && t.period == 0) {
                    it.remove();
                }
                if (!t.cancelled && t.due <= now) {
                    due.add(t);
                    t.due = now + t.period;
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue; // called off by a task that ran before it in this tick
            }
            if (t.async) {
                synchronized (this) {
                    running.removeIf(Future::isDone);
                    running.add(pool.submit(t::run));
                }
            } else {
                t.run();
            }
        }
    }

    /** Waits for the asynchronous tasks running now, at most this long in all. */
    void await(long millis) {
        List<Future<?>> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(running);
        }
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        for (Future<?> f : waiting) {
            try {
                f.get(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (Exception e) {
                // Timed out or failed (failures were logged by the task itself): stop waiting for it.
            }
        }
    }

    synchronized void cancel(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.plugin == plugin) {
                t.cancel();
            }
        });
    }

    void shutdown() { pool.shutdownNow(); }
}
