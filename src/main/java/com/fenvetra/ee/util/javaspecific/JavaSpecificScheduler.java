/*
 * Runs tasks on a ScheduledThreadPoolExecutor of named daemon threads and wraps each task in a
 * Handle, which the caller gets back as its ScheduledTask. A Handle joins the shared pending set
 * when it is created and leaves it when a one-shot run ends, when it is cancelled, or at shutdown;
 * remove(Runnable) searches that set. The Handle stores a ResultTask's outcome for get, skips runs
 * while disabled, and tracks a run in progress for waitFor.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.SuppressionMarker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** {@link EnvironmentInfo} over a pool of daemon threads. */
public class JavaSpecificScheduler implements EnvironmentInfo {

    private final ScheduledThreadPoolExecutor executor;
    private final Set<Handle> pending = ConcurrentHashMap.newKeySet();

    public JavaSpecificScheduler(final String threadName, int threadCount) {
        final AtomicInteger count = new AtomicInteger();
        // A threadCount of zero or less still gives one thread; threads are named threadName-1,
        // threadName-2 and so on.
        this.executor = new ScheduledThreadPoolExecutor(Math.max(1, threadCount), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new AgentThread(r, threadName + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive after the application's own threads
                // end.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled tasks leave the executor's queue at once instead of waiting there until their
        // delay is up.
        this.executor.setRemoveOnCancelPolicy(true);
    }

    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        Handle handle = new Handle(task, null, true);
        handle.future = executor.schedule(handle, delay, unit.toTimeUnit());
        return handle;
    }

    public ScheduledTask schedule(ResultTask<?> task, long delay, AgentTimeUnit unit) {
        Handle handle = new Handle(null, task, true);
        handle.future = executor.schedule(handle, delay, unit.toTimeUnit());
        return handle;
    }

    public ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        Handle handle = new Handle(task, null, false);
        // Fixed delay: the period runs from the end of one run to the start of the next. For
        // example, with period 1000 a 300 ms run makes runs start 1300 ms apart.
        handle.future = executor.scheduleWithFixedDelay(handle, initialDelay, period, unit.toTimeUnit());
        return handle;
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        Handle handle = new Handle(task, null, false);
        // Fixed rate: runs start every period counted from the first, whatever a run takes; a run
        // that overruns makes the next start late but never overlaps it.
        handle.future = executor.scheduleAtFixedRate(handle, initialDelay, period, unit.toTimeUnit());
        return handle;
    }

    /**
     * Matches handles by identity with the Runnable given and cancels every one of them; returns
     * true if at least one cancel succeeded.
     */
    public boolean remove(Runnable task) {
        boolean removed = false;
        for (Handle handle : pending) {
            if (handle.task == task) {
                removed |= handle.cancel(false);
            }
        }
        return removed;
    }

    public void purge() {
        executor.purge();
    }

    /** Stops the threads; queued runs are dropped. */
    public void shutdown() {
        // shutdownNow also interrupts runs in progress; after pending is cleared, remove finds
        // nothing.
        executor.shutdownNow();
        pending.clear();
    }

    /** The scheduler's threads are the agent's own: what they do is not recorded as the application's. */
    static final class AgentThread extends Thread implements SuppressionMarker {
        AgentThread(Runnable task, String name) {
            super(task, name);
        }
    }

    /** Wraps each task to keep its result, skip runs while disabled and tell when a run is in progress. */
    final class Handle implements ScheduledTask, Runnable {
        final Runnable task;
        private final ResultTask<?> resultTask;
        private final boolean oneShot;
        volatile Future<?> future;
        /**
         * Checked at the start of each run: a disabled periodic task keeps its schedule, and its
         * runs do nothing until it is enabled again.
         */
        private volatile boolean enabled = true;
        private volatile Object result;
        private volatile Throwable failure;
        /**
         * Guarded by this Handle's monitor instead of being volatile; waitFor reads it under the
         * same lock.
         */
        private boolean running;

        Handle(Runnable task, ResultTask<?> resultTask, boolean oneShot) {
            this.task = task;
            this.resultTask = resultTask;
            this.oneShot = oneShot;
            pending.add(this);
        }

        public void run() {
            if (!enabled) {
                return;
            }
            synchronized (this) {
                running = true;
            }
            try {
                if (resultTask == null) {
                    task.run();
                } else {
                    // Only a ResultTask's Exceptions are kept for get; a plain Runnable's
                    // exception reaches the executor, which stops later runs of a periodic task.
                    try {
                        result = resultTask.call();
                    } catch (Exception e) {
                        failure = e;
                    }
                }
            } finally {
                if (oneShot) {
                    pending.remove(this);
                }
                synchronized (this) {
                    running = false;
                    // Wakes any waitFor caller waiting for this run to end.
                    notifyAll();
                }
            }
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            pending.remove(this);
            return future.cancel(mayInterruptIfRunning);
        }

        public boolean isDone() {
            return future.isDone();
        }

        /**
         * The future completes only after run returns, so result and failure are already set. A
         * periodic task's future never completes normally, so get on it times out.
         */
        public Object get(long timeoutMillis) throws TimeoutException {
            try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TimeoutException();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
            return result;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * True means no run is in progress now, not that the task has run. The time left is
         * recomputed from the clock after each wake, so 500 stays 500 ms in total across early
         * wakeups; 0 or less returns at once.
         */
        public synchronized boolean waitFor(int timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            long left = timeoutMillis;
            while (running && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            return !running;
        }
    }
}
