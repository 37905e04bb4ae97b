/*
 * A periodic task that reports and resets the native and fallback URL counters held by
 * FlushCounter. When both counters are nonzero it writes them in one info line through
 * FlushCounter's logger and sets both back to zero. The two labels for that line are built in the
 * static initializer with the same repeating five-entry XOR loop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.javaspecific.Task;

final class CountFlusher implements Task {

    /**
     * Log labels: index 1 goes before the native count and index 0 before the fallback count.
     */
    private static final String[] strings = new String[2];

    public void run() {
        // Both counters must be nonzero. With native 3 and fallback 0, nothing is logged and both
        // counts carry over to the next run.
        if ((FlushCounter.getNativeUrlCount() != 0) && (FlushCounter.getFallbackUrlCount() != 0)) {
            FlushCounter.getLogger().info(strings[1] + FlushCounter.getNativeUrlCount() + strings[0] + FlushCounter.getFallbackUrlCount() + "");
            // Zeroing after the log line means each report covers only the calls counted since the
            // previous report.
            FlushCounter.setNativeUrlCount(0);
            FlushCounter.setFallbackUrlCount(0);
        }
    }

    static {
        char[] charArray;
        int length;
        int count;
        count = (charArray = "".toCharArray()).length;
        for (length = 0; length < count; length++) {
            int c = charArray[length];
            c ^= new int[] { 'f', ' ', '/', '\002', '\016' }[(length % 5)];
            charArray[length] = (char)c;
        }
        CountFlusher.strings[0] = new String(charArray).intern();
        count = (charArray = "".toCharArray()).length;
        for (length = 0; length < count; length++) {
            int c = charArray[length];
            c ^= new int[] { 'f', ' ', '/', '\002', '\016' }[(length % 5)];
            charArray[length] = (char)c;
        }
        CountFlusher.strings[1] = new String(charArray).intern();

    }
}
