/*
 * Drives the collection tracker step by step. A scheduler that records tasks instead of running
 * them hands the sampling, end-of-capture and growth-check tasks back to the test, which runs them
 * in the order it needs. A list grows by one element per round while a map keeps its size. The
 * list is flagged once after CollectionLimits.lowerLimit growing samples, and the map never is.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.ResultTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class CollectionTrackerTest {

    /** Keeps the tasks the tracker schedules, in order, for the test to run by hand. */
    static final class ManualScheduler implements EnvironmentInfo {
        /**
         * Tasks in scheduling order; the test picks them out by their index in this list.
         */
        final List<Runnable> tasks = new ArrayList<Runnable>();

        /**
         * Every scheduling overload except the ResultTask one ends here. Nothing is ever run
         * automatically, and the returned handle never reports done.
         */
        private ScheduledTask keep(Runnable task) {
            tasks.add(task);
            return new ScheduledTask() {
                public boolean cancel(boolean mayInterruptIfRunning) { return true; }
                public boolean isDone() { return false; }
                public Object get(long timeoutMillis) { return null; }
                public void setEnabled(boolean enabled) { }
                public boolean waitFor(int timeoutMillis) { return true; }
            };
        }

        public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) { return keep(task); }
        public ScheduledTask schedule(ResultTask<?> task, long delay, AgentTimeUnit unit) { throw new UnsupportedOperationException(); }
        public ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit) { return keep(task); }
        public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) { return keep(task); }
        public boolean remove(Runnable task) { return tasks.remove(task); }
        public void purge() { }
    }

    @Test
    void aCollectionThatKeepsGrowingIsFlaggedOnceAndAStableOneIsNot() {
        ManualScheduler scheduler = new ManualScheduler();
        // The tracker schedules its tasks during construction, so they are in the list right after
        // it.
        CollectionTracker tracker = new CollectionTracker(30, 60, 1, 1, scheduler, Logger.getLogger("test"));
        // scheduled by the tracker: sampling, end of capture, growth check, end of retention
        Runnable sample = scheduler.tasks.get(0), endCapture = scheduler.tasks.get(1), check = scheduler.tasks.get(2);

        List<Integer> growing = new ArrayList<Integer>();
        Map<String, String> stable = new HashMap<String, String>();
        growing.add(0);
        stable.put("k", "v");
        tracker.track(growing);
        tracker.track(stable);
        sample.run();
        check.run();
        assertEquals(0, tracker.drain().length, "nothing is checked while the capture window is open");

        endCapture.run();
        // After this loop the list holds lowerLimit elements. For example, with lowerLimit 5,
        // rounds 1 to 4 take it from 1 to 5 elements, and the add of 99 below makes 6, the size
        // asserted when it is flagged.
        for (int round = 1; round < CollectionLimits.lowerLimit; round++) {
            growing.add(round);
            sample.run();
            check.run();
        }
        assertEquals(0, tracker.drain().length, "not flagged before lowerLimit samples of growth in a row");

        growing.add(99);
        sample.run();
        check.run();
        // Each drain is asserted on its own. The last one coming back empty after more growth is
        // what shows a collection is not flagged twice.
        CollectionEntry[] flagged = tracker.drain();
        assertEquals(1, flagged.length);
        // The flagged entry holds the list object itself, and the stable map is not among the
        // entries.
        assertSame(growing, flagged[0].getCollection());
        assertEquals(CollectionLimits.lowerLimit + 1, flagged[0].getSize());

        growing.add(100);
        sample.run();
        check.run();
        assertEquals(0, tracker.drain().length, "a collection is flagged once");
    }
}
