/*
 * Queues log level changes and lets them take effect one at a time. submit enqueues an operation
 * with its new level, and Worker applies the head of the queue only when the OperationHolder is
 * empty. A once-a-second LogLevelTask reaches the holder, worker, status map and shutdown flag
 * through the static accessors. The waiting queue's monitor guards both the queue and the
 * check-then-start step.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.LogLevelChangeOperation;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Changes the level of a logger for a while: one change at a time, the others wait their turn. When the change's
 * time is up, or it is cancelled, the logger gets its former level back and the change's outcome is recorded.
 */
public class ExitInterceptor {

    private static final Logger logger = Logger.getLogger(ExitInterceptor.class);

    /** The change in force. */
    static final class OperationHolder {
        /**
         * Guarded by the holder's monitor; null while no change is in force.
         */
        private LogLevelChangeOperation operation;

        synchronized LogLevelChangeOperation getOperation() {
            return operation;
        }

        synchronized void setOperation(LogLevelChangeOperation operation) {
            this.operation = operation;
        }

        /** Puts the logger back to the level the change keeps; @return whether there was a change to end. */
        synchronized boolean finish() {
            if (operation == null) {
                return false;
            }
            Logger.getLogger(operation.getLoggerName()).setLevel(operation.getLevel());
            return true;
        }
    }

    /** Starts the next waiting change once none is in force. */
    final class Worker {
        void process() {
            synchronized (waiting) {
                // The check and the poll happen under the queue's lock, so two callers can't both
                // start a change.
                if (holder.getOperation() != null || waiting.isEmpty()) {
                    return;
                }
                Object[] next = waiting.poll();
                LogLevelChangeOperation operation = (LogLevelChangeOperation) next[0];
                // The new level is applied before the change is recorded as in force.
                Logger.getLogger(operation.getLoggerName()).setLevel((Level) next[1]);
                holder.setOperation(operation);
            }
        }
    }

    private final OperationHolder holder = new OperationHolder();
    private final Worker worker = new Worker();
    private final Queue<Object[]> waiting = new LinkedList<Object[]>();
    /**
     * Shared through getOperationStatuses; a ConcurrentHashMap, so it can be read and written from
     * different threads.
     */
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    /**
     * Volatile, so a thread calling isShutdown sees a shutdown made on another thread.
     */
    private volatile boolean shutdown;
    private ScheduledTask task;

    /** Checks the changes every second. */
    public void start(EnvironmentInfo scheduler) {
        // The first check runs one second after start.
        task = scheduler.scheduleAtFixedRate(new LogLevelTask(this, null), 1L, 1L, AgentTimeUnit.SECONDS);
    }

    /**
     * Queues a change: the operation keeps the level to restore, the logger gets the new level meanwhile.
     */
    public void submit(LogLevelChangeOperation operation, Level newLevel) {
        synchronized (waiting) {
            waiting.add(new Object[] {operation, newLevel});
        }
        // Starts the change at once when none is in force, instead of waiting for the next
        // scheduled check.
        worker.process();
    }

    public void shutdown() {
        shutdown = true;
        // task is null when start was never called.
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * These static accessors give other classes of the package, such as the level task, access to
     * the instance's state.
     */
    static boolean isShutdown(ExitInterceptor interceptor) {
        return interceptor.shutdown;
    }

    static OperationHolder getOperationHolder(ExitInterceptor interceptor) {
        return interceptor.holder;
    }

    static Map<Long, AppAgentOperationStatus> getOperationStatuses(ExitInterceptor interceptor) {
        return interceptor.statuses;
    }

    static Logger getLogger(ExitInterceptor interceptor) {
        return logger;
    }

    static Worker getWorker(ExitInterceptor interceptor) {
        return interceptor.worker;
    }
}
