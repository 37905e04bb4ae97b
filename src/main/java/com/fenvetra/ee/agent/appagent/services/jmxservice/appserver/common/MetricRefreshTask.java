/*
 * Polls the owner's current MBeanAttributePoller once per run; JmxMetricService schedules it 10 ms
 * after each refresh event. Any Throwable from the poll is logged through the owner's logger
 * instead of reaching the scheduler thread.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.Task;

class MetricRefreshTask implements Task {
    final JmxMetricService owner;
    private static final String errorMessage;

    MetricRefreshTask(JmxMetricService jmxMetricService) {
        this.owner = jmxMetricService;
    }

    public void run() {
        try {
            // The poller is read at run time, not when the task is scheduled, so it uses whatever
            // poller the owner holds at that moment.
            JmxMetricService.getServer(this.owner).poll();
        }
        catch (Throwable throwable) {
            JmxMetricService.getLogger().error(errorMessage, throwable);
        }
    }

    static {
        char[] chars = "".toCharArray();
        int n2 = chars.length;
        int n3 = 0;
        while (n3 < n2) {
            char[] cArray = chars;
            int n4 = n3;
            cArray[n4] = (char)(cArray[n4] ^ (n3 % 5 == 0 ? 40 : (n3 % 5 == 1 ? 7 : (n3 % 5 == 2 ? 22 : (n3 % 5 == 3 ? 90 : 112)))));
            ++n3;
        }
        errorMessage = new String(chars).intern();
    }
}
