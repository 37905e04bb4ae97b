/*
 * Checks JavaSpecificScheduler's repeating, fixed-rate and result-returning tasks through the
 * ScheduledTask handles it returns: cancel, waitFor, setEnabled, remove and timed get. Each test
 * gets a fresh scheduler, which is shut down after the test.
 */
package com.fenvetra.ee.util.javaspecific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JavaSpecificSchedulerTest {
    /**
     * JUnit creates a new instance per test, so every test gets its own scheduler.
     */
    private final JavaSpecificScheduler scheduler = new JavaSpecificScheduler("test-scheduler", 2);

    @AfterEach
    void stop() {
        scheduler.shutdown();
    }

    @Test
    void repeatingTaskFiresUntilCancelled() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch threeRuns = new CountDownLatch(3);
        // Starts at once and repeats every 10 ms. The latch waits up to 5 seconds for three runs.
        ScheduledTask handle = scheduler.schedule(new Task() {
            public void run() {
                runs.incrementAndGet();
                threeRuns.countDown();
            }
        }, 0L, 10L, AgentTimeUnit.MILLISECONDS);
        assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
        // cancel(false) does not interrupt a run in progress, and waitFor lets any such run finish
        // before the count is taken.
        assertTrue(handle.cancel(false));
        assertTrue(handle.waitFor(1000));
        int afterCancel = runs.get();
        // 60 ms covers six periods, so an unchanged count shows no run happened after cancelling.
        Thread.sleep(60);
        assertEquals(afterCancel, runs.get());
        assertTrue(handle.isDone());
    }

    @Test
    void disabledTaskSkipsRunsAndRemoveTakesItOut() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Task task = new Task() {
            public void run() {
                runs.incrementAndGet();
            }
        };
        // The 200 ms first delay lets setEnabled(false) take effect before any run.
        ScheduledTask handle = scheduler.scheduleAtFixedRate(task, 200L, 5L, AgentTimeUnit.MILLISECONDS);
        handle.setEnabled(false);
        // 300 ms covers the delay and many 5 ms periods, yet the count stays 0, so disabled runs
        // are skipped.
        Thread.sleep(300);
        assertEquals(0, runs.get());
        assertTrue(scheduler.remove(task));
        assertTrue(handle.isDone());
        // Once removed, the task is no longer known, so a second remove returns false.
        assertFalse(scheduler.remove(task));
    }

    @Test
    void resultTaskYieldsItsResultOrTimesOut() throws Exception {
        ScheduledTask quick = scheduler.schedule(new ResultTask<String>() {
            public String call() {
                return "done";
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
        // get waits up to the given milliseconds for the result.
        assertEquals("done", quick.get(5000L));

        final CountDownLatch release = new CountDownLatch(1);
        ScheduledTask slow = scheduler.schedule(new ResultTask<String>() {
            public String call() throws Exception {
                release.await();
                return "late";
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
        // The task is blocked on the latch, so a 20 ms wait throws TimeoutException. After
        // release, the same handle still yields "late".
        assertThrows(TimeoutException.class, () -> slow.get(20L));
        release.countDown();
        assertEquals("late", slow.get(5000L));
    }
}
