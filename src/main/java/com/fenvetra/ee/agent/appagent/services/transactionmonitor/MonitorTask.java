/*
 * Wraps a TransactionStatsReporter in a Task. Each run first checks the reporter's static
 * suspended state and returns early if it is set; otherwise it asks the reporter to drain the
 * queue of the owner given at construction. Any Throwable from either step is caught and logged
 * through the reporter's log with a fixed message, so no failure escapes run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Runs the owner's drain step unless it is suspended; failures are logged.
 */
class MonitorTask implements Task {
    private final TransactionStatsReporter owner;

    private static final String errorMessage;

    static {
        // The message is built once at class load by XOR-ing each character with a key picked by
        // its index modulo 5.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessage = new String(chars).intern();
    }

    MonitorTask(final TransactionStatsReporter ref) {
        this.owner = ref;
    }

    public void run() {

        try {
            if (TransactionStatsReporter.isSuspended())
                return;

            TransactionStatsReporter.drainQueueOf(owner);
        } catch (Throwable t) {
            TransactionStatsReporter.getLog().error(errorMessage, t);
        }
    }
}
