/*
 * Creates a real deadlock between two daemon threads, each holding one ReentrantLock while waiting
 * for the other's. It polls DeadlockDetectionService.detect until both threads are reported and
 * checks that the detection time comes from the supplied clock. It then writes a thread dump with
 * ThreadDumpCollector into a temporary directory and looks for both thread names there. Both
 * threads wait with lockInterruptibly, so interrupting them ends the deadlock, after which a fresh
 * detector must find nothing.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.util.ConfigLogListener;
import java.io.File;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeadlockDetectionServiceTest {

    @TempDir
    Path dumps;

    @Test
    void deadlockBetweenTwoThreadsIsDetectedAndDumped() throws Exception {
        ReentrantLock first = new ReentrantLock();
        ReentrantLock second = new ReentrantLock();
        // A count of 2 makes each thread wait until the other holds its first lock, so the second
        // lock requests always cross and the deadlock is certain.
        CountDownLatch bothHoldOne = new CountDownLatch(2);
        Thread a = locker("deadlock-a", first, second, bothHoldOne);
        Thread b = locker("deadlock-b", second, first, bothHoldOne);
        a.start();
        b.start();
        try {
            // The supplier acts as the clock; returning 42 lets the test check that
            // getLastDetectionTime gives back the supplier's value.
            DeadlockDetectionService service = new DeadlockDetectionService(() -> 42L, null, null);
            ThreadInfo[] found = new ThreadInfo[0];
            // Up to 100 tries, 20 ms apart (about 2 s), stopping once at least two threads are
            // reported.
            for (int i = 0; i < 100 && found.length < 2; i++) {
                Thread.sleep(20);
                found = service.detect();
            }
            Set<String> names = new HashSet<>();
            for (ThreadInfo info : found) {
                names.add(info.getThreadName());
            }
            assertTrue(names.contains("deadlock-a") && names.contains("deadlock-b"), names.toString());
            assertEquals(42L, service.getLastDetectionTime());

            ThreadDumpCollector dumper = new ThreadDumpCollector(new ConfigLogListener(Logger.getLogger("dump")),
                    "threads", "jvm", "agent", "yyyy-MM-dd HH:mm:ss", dumps.toString());
            // The test expects the dump under the first name argument, as threads.log in the dumps
            // directory.
            dumper.collect();
            String dump = new String(Files.readAllBytes(new File(dumps.toFile(), "threads.log").toPath()));
            assertTrue(dump.contains("deadlock-a") && dump.contains("deadlock-b"));
        } finally {
            a.interrupt();
            b.interrupt();
        }
        // A bounded join keeps a thread that fails to end from hanging the test, and the daemon
        // flag keeps it from holding the JVM open.
        a.join(5000);
        b.join(5000);
        // This check needs both threads gone; the clock value of 0 is not checked.
        assertEquals(0, new DeadlockDetectionService(() -> 0L, null, null).detect().length);
    }

    private static Thread locker(String name, ReentrantLock held, ReentrantLock wanted, CountDownLatch latch) {
        Thread t = new Thread(() -> {
            try {
                held.lockInterruptibly();
                try {
                    latch.countDown();
                    latch.await();
                    wanted.lockInterruptibly();
                    wanted.unlock();
                } finally {
                    held.unlock();
                }
            } catch (InterruptedException done) {
                // Restores the interrupt flag, which the thrown exception cleared, before the
                // thread ends.
                Thread.currentThread().interrupt();
            }
        }, name);
        t.setDaemon(true);
        return t;
    }
}
