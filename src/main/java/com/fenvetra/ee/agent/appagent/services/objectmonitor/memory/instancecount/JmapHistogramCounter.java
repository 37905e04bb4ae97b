/*
 * Asks the platform MBean server's DiagnosticCommand bean for the class histogram as text. It then
 * picks out the instance counts of the requested classes by parsing the rank lines. Any failure to
 * get the histogram surfaces from count as an IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts instances from the JVM's class histogram of live objects (the diagnostic command jmap -histo:live
 * uses), read through the platform MBean server; taking it runs a full collection first.
 */
class JmapHistogramCounter implements InstanceCounter {

    private static final String DIAGNOSTIC_COMMAND = "com.sun.management:type=DiagnosticCommand";

    public Map<String, Long> count(Set<String> classNames) {
        Map<String, Long> counts = new HashMap<String, Long>();
        String histogram = histogram();
        for (String line : histogram.split("\n")) {
            // "   1:      1234     56789  java.lang.String (java.base@17)"
            String[] columns = line.trim().split("\\s+");
            // Only rank lines pass: the first column ends with ':', the second holds the instance
            // count and the fourth the class name. For example, "1: 1234 56789 java.lang.String"
            // gives java.lang.String=1234. Header and total lines fail the colon test, and
            // requested classes that never appear are left out of the map.
            if (columns.length >= 4 && columns[0].endsWith(":") && classNames.contains(columns[3])) {
                counts.put(columns[3], Long.parseLong(columns[1]));
            }
        }
        return counts;
    }

    private static String histogram() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The operation takes one String[] argument, so an empty array is passed with a
            // matching signature of String[]'s class name.
            return (String) server.invoke(new ObjectName(DIAGNOSTIC_COMMAND), "gcClassHistogram",
                    new Object[]{new String[0]}, new String[]{String[].class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException("class histogram unavailable", e);
        }
    }
}
