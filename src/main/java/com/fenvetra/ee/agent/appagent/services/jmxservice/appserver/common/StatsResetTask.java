/*
 * Runs every 60 seconds on the schedule set up in the JmxMetricService constructor. When timing is
 * enabled, it logs the milliseconds collectMetrics spent polling, together with
 * JmxServiceConfig.serviceName, and then resets the counter to 0. Each log line therefore covers
 * roughly one 60-second interval.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.util.javaspecific.Task;

class StatsResetTask implements Task {
    final JmxMetricService owner;
    private static final String[] strings;

    private StatsResetTask(JmxMetricService jmxMetricService) {
        this.owner = jmxMetricService;
    }

    public void run() {
        // When timing is off, nothing is logged or reset; collectMetrics also adds nothing while
        // it is off.
        if (JmxMetricService.isTimingEnabled(this.owner)) {
            JmxMetricService.getLogger().info((Object)(strings[1] + JmxServiceConfig.serviceName + strings[0] + JmxMetricService.getElapsedCounter(this.owner).get() + ""));
            // The counter is read and then zeroed, so the next log line starts from 0.
            JmxMetricService.getElapsedCounter(this.owner).set(0);
        }
    }

    /**
     * The second argument is ignored; this overload is the package-visible way for
     * JmxMetricService to create the task, since the one-argument constructor is private.
     */
    StatsResetTask(JmxMetricService jmxMetricService, MetricRefreshTask metricRefreshTask) {
        this(jmxMetricService);
    }

    static {
        // Fills the two message texts, at positions 0 and 1, used in the timing log line.
        int n;
        String[] stringArray = new String[2];
        int n2 = 0;
        char[] chars = "".toCharArray();
        int n3 = chars.length;
        int n4 = 0;
        while (n4 < n3) {
            char[] cArray = chars;
            int n5 = n4;
            cArray[n5] = (char)(cArray[n5] ^ (n4 % 5 == 0 ? 122 : (n4 % 5 == 1 ? 75 : (n4 % 5 == 2 ? 47 : (n4 % 5 == 3 ? 127 : 126)))));
            ++n4;
        }
        stringArray[n2] = new String(chars).intern();
        n = 1;
        chars = "".toCharArray();
        n3 = chars.length;
        n4 = 0;
        while (n4 < n3) {
            char[] cArray = chars;
            int n6 = n4;
            cArray[n6] = (char)(cArray[n6] ^ (n4 % 5 == 0 ? 122 : (n4 % 5 == 1 ? 75 : (n4 % 5 == 2 ? 47 : (n4 % 5 == 3 ? 127 : 126)))));
            ++n4;
        }
        stringArray[n] = new String(chars).intern();
        strings = stringArray;
    }
}
