/*
 * Collects per-thread timing totals for the ProxyHealthDataHolder.METRIC values and turns them
 * into periodic reports. When a system property enables it, callers use startTimer and endTimer,
 * or recordElapsed, to add nanosecond durations and counts to their own thread's ThreadHealthData.
 * collectSnapshot pauses recording and sums every entry in threadStates per metric. diffSnapshot
 * turns those cumulative sums into changes since its previous call, and formatReport renders a map
 * as text.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ProxyHealthMonitor {
    /**
     * True only when the enabling system property is set at class load; every timing method
     * returns at once when it is false.
     */
    public static final boolean HEALTH_ENABLED;
    private static final Vector<ThreadHealthData> threadStates;
    private static final int DEFAULT_SAMPLE_INTERVAL = 600;
    /**
     * Volatile, so timing threads see changes made by setRecording promptly; snapshots turn it off
     * while they read the totals.
     */
    private static volatile boolean recording;
    private static Map<Integer, MetricSummary> previousSnapshot;
    static final Logger LOG;
    static ThreadLocal<ThreadHealthData> threadLocalState;
    private static final String[] labels;

    public static synchronized void setRecording(boolean shouldRecord) {
        recording = shouldRecord;
    }

    /**
     * Stores the start time in the current thread's data. endTimer on the same thread measures
     * from it, and a second startTimer before endTimer replaces the first start.
     */
    public static void startTimer() {
        if (!HEALTH_ENABLED) {
            return;
        }
        if (!recording) {
            return;
        }
        try {
            ProxyHealthMonitor.threadLocalState.get().start.value = System.nanoTime();
        }
        catch (Exception exception) {
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Adds the time since this thread's last startTimer to the metric's duration total and bumps
     * its count; metric.ordinal() indexes both arrays.
     */
    public static void endTimer(ProxyHealthDataHolder.METRIC metric) {
        if (!HEALTH_ENABLED) {
            return;
        }
        if (!recording) {
            return;
        }
        try {
            ThreadHealthData threadData = ProxyHealthMonitor.threadLocalState.get();
            threadData.durations[metric.ordinal()].add(System.nanoTime() - threadData.start.value);
            threadData.counts[metric.ordinal()].increment();
        }
        catch (Exception exception) {
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Meant for callers that keep their own start time, which must come from System.nanoTime.
     */
    public static void recordElapsed(ProxyHealthDataHolder.METRIC metric, long startTime) {
        if (!HEALTH_ENABLED) {
            return;
        }
        if (!recording) {
            return;
        }
        try {
            ThreadHealthData threadData = ProxyHealthMonitor.threadLocalState.get();
            threadData.durations[metric.ordinal()].add(System.nanoTime() - startTime);
            threadData.counts[metric.ordinal()].increment();
        }
        catch (Exception exception) {
            exception.printStackTrace(System.out);
        }
    }

    public static void reset() {
        ProxyHealthMonitor.setRecording(false);
        previousSnapshot = null;
        threadStates.clear();
        ProxyHealthMonitor.setRecording(true);
    }

    /**
     * Returns a map from metric ordinal to time and count summed over all threads, or null if the
     * work throws.
     */
    public static Map<Integer, MetricSummary> collectSnapshot() {
        boolean breakLoops = AgentFlags.breakLoops;
        ProxyHealthMonitor.setRecording(false);
        try {
            try {
                // Recording is already off, so this pause lets threads that passed the recording
                // check just before it was turned off finish their updates.
                Thread.sleep(50L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace(System.out);
            }
            Map<Integer, MetricSummary> map = new HashMap<Integer, MetricSummary>();
            for (ThreadHealthData threadData : threadStates) {
                for (int metricIndex = 0; metricIndex < ProxyHealthDataHolder.METRIC.values().length; ++metricIndex) {
                    MetricSummary summary;
                    // A metric this thread never recorded adds nothing, so a metric with no counts
                    // in any thread gets no map entry.
                    if (threadData.counts[metricIndex].value == 0L) {
                        if (!breakLoops) continue;
                        break;
                    }
                    if ((summary = map.get(metricIndex)) == null) {
                        summary = new MetricSummary();
                        summary.metricIndex = metricIndex;
                        map.put(metricIndex, summary);
                    }
                    summary.totalTime += threadData.durations[metricIndex].value;
                    summary.count += threadData.counts[metricIndex].value;
                    if (!breakLoops) continue;
                    break;
                }
                if (!breakLoops) continue;
                break;
            }
            Map<Integer, MetricSummary> result = map;
            return result;
        }
        catch (Exception exception) {
            exception.printStackTrace(System.out);
            return null;
        }
        finally {
            // Runs on both the normal and the exception path, so a failed snapshot never leaves
            // recording off.
            ProxyHealthMonitor.setRecording(true);
        }
    }

    /**
     * Writes one line per summary in HashMap order; a null map gives an empty builder.
     */
    private static StringBuilder formatReport(Map<Integer, MetricSummary> map) {
        boolean breakLoops = AgentFlags.breakLoops;
        StringBuilder stringBuilder = new StringBuilder();
        if (map != null) {
            ProxyHealthDataHolder.METRIC[] metrics = ProxyHealthDataHolder.METRIC.values();
            for (MetricSummary summary : map.values()) {
                double averageTime = 0.0;
                if (summary.count > 0L) {
                    // Converts nanoseconds to microseconds: 3,000,000 ns over 3 calls gives
                    // 1000.0, and a zero count keeps 0.0.
                    averageTime = (double)summary.totalTime * 1.0 / (double)summary.count / 1000.0;
                }
                stringBuilder.append(labels[1] + metrics[summary.metricIndex].name() + labels[0] + averageTime + labels[2] + summary.count + "\n");
                if (!breakLoops) continue;
                return stringBuilder;
            }
        }
        return stringBuilder;
    }

    /**
     * Turns a cumulative snapshot into per-metric changes since the previous call and keeps the
     * argument as the next baseline; a null argument throws inside the try and yields null.
     */
    public static Map<Integer, MetricSummary> diffSnapshot(Map<Integer, MetricSummary> map) {
        boolean breakLoops = AgentFlags.breakLoops;
        ProxyHealthMonitor.setRecording(false);
        try {
            HashMap<Integer, MetricSummary> hashMap = new HashMap<Integer, MetricSummary>();
            Iterator<Integer> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                Integer n;
                n = iterator.next();
                MetricSummary current = map.get(n);
                // With no baseline yet, the first call stores the map and returns it unchanged as
                // its own delta.
                if (previousSnapshot == null) {
                    previousSnapshot = map;
                    return map;
                }
                MetricSummary previous = previousSnapshot.get(n);
                // A metric missing from the baseline is passed through at its full cumulative
                // value, after a message is printed.
                if (previous == null) {
                    System.out.println(labels[3]);
                    hashMap.put(n, current);
                    if (!breakLoops) continue;
                }
                // A baseline of 10 calls and 40,000 ns against a current 14 calls and 52,000 ns
                // gives 4 calls and 12,000 ns.
                MetricSummary delta = new MetricSummary();
                delta.count = current.count - previous.count;
                delta.totalTime = current.totalTime - previous.totalTime;
                delta.metricIndex = current.metricIndex;
                hashMap.put(n, delta);
                if (!breakLoops) continue;
                break;
            }
            previousSnapshot = map;
            HashMap<Integer, MetricSummary> result = hashMap;
            return result;
        }
        catch (Exception exception) {
            exception.printStackTrace(System.out);
            return null;
        }
        finally {
            ProxyHealthMonitor.setRecording(true);
        }
    }

    static Vector getThreadStates() {
        return threadStates;
    }

    static StringBuilder buildReport(Map map) {
        return ProxyHealthMonitor.formatReport(map);
    }

    static {
        String[] stringArray = new String[4];
        stringArray[0] = ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars(""));
        stringArray[1] = ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars(""));
        stringArray[2] = ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars(""));
        stringArray[3] = ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars(""));
        labels = stringArray;
        LOG = Logger.getLogger(ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars("")));
        HEALTH_ENABLED = System.getProperty(ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars(""))) != null;
        threadStates = new Vector<ThreadHealthData>();
        recording = true;
        previousSnapshot = null;
        if (HEALTH_ENABLED) {
            String string = System.getProperty(ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars("")));
            // The report interval is in seconds; it stays 600 when the property is missing or not
            // an integer, each case logging an error, and the first report runs one interval after
            // class load.
            int n = 600;
            try {
                if (string != null) {
                    n = Integer.parseInt(string);
                } else {
                    LOG.error(ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars("")));
                }
            }
            catch (Exception exception) {
                LOG.error(ProxyHealthMonitor.unscrambleString(ProxyHealthMonitor.scrambleChars("")));
            }
            HealthReportTask task = new HealthReportTask();
            AgentConfiguration.getScheduler().schedule(task, n, n, AgentTimeUnit.SECONDS);
        }
        threadLocalState = new ResolvedBackendId();
    }

    /**
     * Applies a fixed XOR to a one-character string before unscrambleString; longer strings pass
     * through unchanged.
     */
    private static char[] scrambleChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 0x5D);
        }
        return cArray;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5, then interns the result.
     */
    private static String unscrambleString(char[] cArray) {
        int n3 = cArray.length;
        int n4 = 0;
        while (n3 > n4) {
            int n = n4++;
            cArray[n] = (char)(cArray[n] ^ (n % 5 == 0 ? (char)94 : (n % 5 == 1 ? (char)15 : (n % 5 == 2 ? (char)9 : (n % 5 == 3 ? (char)73 : (char)93)))));
        }
        return new String(cArray).intern();
    }
}
