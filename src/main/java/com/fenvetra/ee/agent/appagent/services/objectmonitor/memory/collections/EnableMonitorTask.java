/*
 * Runs once, scheduled by MemoryMonitor.start after interval minutes: it enables the collection
 * rules, then stops them, sets the monitor's settled flag, and both logs and publishes as an event
 * a message containing MemoryMonitor.interval.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.Task;

class EnableMonitorTask implements Task {
    private static final String[] strings = new String[] {
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray()) 
    };

    public void run() {
        MemoryCollectionRules.setEnabled(true);
        MemoryCollectionRules.stop();
        MemoryMonitor.setSettled(true);
        String msg = strings[1] + MemoryMonitor.interval + strings[0];
        MemoryMonitor.getLogger().info(msg);
        MemoryMonitor.reportMessage(msg);
    }
    
    private static String xorDecode(char[] encoded) {
        char[] key = new char[]{105, 77, 71, 38, 32};
        for (int i = 0, j = encoded.length; i < j; i++) {
            encoded[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(encoded).intern();
    }
}
