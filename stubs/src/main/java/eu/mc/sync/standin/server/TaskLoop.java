/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The "Server thread": runs queued tasks in ticks of 50 ms and measures the last 100 ticks for TPS and mspt.
 */
final class TaskLoop implements BukkitScheduler {

    private static final long TICK_NANOS = 50000000L;
    private static final int SAMPLES = 100;

    private final StandInServer server;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final long[] lengths = new long[SAMPLES];
    private final long[] busy = new long[SAMPLES];
    private long lengthSum;
    private long busySum;
    private int ticks;
    private FutureTask<Void> startup;
    private volatile boolean running = true;
    private boolean closed;

    TaskLoop(StandInServer server) {
        this.server = server;
    }

    /** Starts the thread, which does the startup work before its first tick, and waits for that work. */
    void start(Callable<Void> work) {
        this.startup = new FutureTask<Void>(work);
        this.thread.start();
        await(this.startup);
    }

    @Override
    public void runTask(final Plugin plugin, final Runnable task) {
        if (!this.server.plugins.isEnabled(plugin)) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        queue(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                this.server.logger.log(Level.WARNING, "A task of " + plugin.getName() + " generated an exception", t);
            }
        });
    }

    /** Runs the work on the server thread and waits for its result; at once when called on the server thread. */
    <T> T call(Callable<T> work) {
        FutureTask<T> task = new FutureTask<T>(work);
        if (Thread.currentThread() == this.thread) {
            task.run();
        } else {
            queue(task);
        }
        return await(task);
    }

    private static <T> T await(FutureTask<T> task) {
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (CancellationException e) {
            throw new IllegalStateException("The server has stopped");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private synchronized void queue(Runnable task) {
        if (this.closed) {
            throw new IllegalStateException("The server has stopped");
        }
        this.queue.add(task);
    }

    /** False once the loop was told to end. */
    boolean isRunning() {
        return this.running;
    }

    /** Ends the loop after the current task; called on the server thread. */
    void finish() {
        this.running = false;
    }

    /** Waits for the loop to end; returns at once on the server thread itself. */
    void join() throws InterruptedException {
        if (Thread.currentThread() != this.thread) {
            this.thread.join();
        }
    }

    /** The ticks per second, at most 20. */
    synchronized double tps() {
        return this.lengthSum == 0 ? 20.0 : Math.min(20.0, 1.0e9 * Math.min(this.ticks, SAMPLES) / this.lengthSum);
    }

    /** The milliseconds of work per tick. */
    synchronized double mspt() {
        return this.ticks == 0 ? 0.0 : this.busySum / 1.0e6 / Math.min(this.ticks, SAMPLES);
    }

    private synchronized void record(long length, long work) {
        int slot = this.ticks++ % SAMPLES;
        this.lengthSum += length - this.lengths[slot];
        this.busySum += work - this.busy[slot];
        this.lengths[slot] = length;
        this.busy[slot] = work;
    }

    private void loop() {
        this.startup.run();
        long tickStart = System.nanoTime();
        long work = 0;
        while (this.running) {
            long wait = tickStart + TICK_NANOS - System.nanoTime();
            Runnable task;
            try {
                task = wait > 0 ? this.queue.poll(wait, TimeUnit.NANOSECONDS) : this.queue.poll();
            } catch (InterruptedException e) {
                break;
            }
            if (task != null) {
                long began = System.nanoTime();
                task.run();
                work += System.nanoTime() - began;
                continue;
            }
            long now = System.nanoTime();
            record(now - tickStart, work);
            tickStart = now;
            work = 0;
        }
        synchronized (this) {
            this.closed = true;
            for (Runnable left : this.queue) {
                if (left instanceof Future) {
                    ((Future<?>) left).cancel(false);
                }
            }
            this.queue.clear();
        }
    }
}
