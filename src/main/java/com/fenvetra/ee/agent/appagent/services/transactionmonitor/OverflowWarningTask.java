/*
 * Periodically reports how many entries one CorrelationCache counted since the previous run. run
 * reads the counter of counterOwner and resets it to zero. When the count is positive, it builds a
 * message from two stored strings, the count and the cache's name, then publishes it as a WARN
 * agent event and writes it to the cache's logger. The two strings are decoded in the static block
 * with one five-key cycle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.Task;

class OverflowWarningTask implements Task {

    /**
     * The cache whose counter is read, reset and named in the message.
     */
    private final CorrelationCache counterOwner;
    /**
     * Stored by the constructor but not read by run.
     */
    final CorrelationCache eventOwner;
    private static final String[] stringTable;

    // Strings are stored XOR-encoded and decoded on class load.
    static {
        String[] table = new String[2];
        char[] firstChars = "".toCharArray();
        // XORs each char with a key chosen by index mod 5, for example index 6 gives 6 % 5 = 1 and
        // key 18; the second loop repeats the same cycle.
        for (int index = 0; index < firstChars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 52;
                    break;
            }
            firstChars[index] = (char) (firstChars[index] ^ key);
        }
        table[0] = new String(firstChars).intern();
        char[] secondChars = "".toCharArray();
        for (int index = 0; index < secondChars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 52;
                    break;
            }
            secondChars[index] = (char) (secondChars[index] ^ key);
        }
        table[1] = new String(secondChars).intern();
        stringTable = table;
    }

    public OverflowWarningTask( CorrelationCache eventOwner, CorrelationCache counterOwner){
        this.eventOwner = eventOwner;
        this.counterOwner = counterOwner;
    }

    public void run() {
        int count = CorrelationCache.getCounter(counterOwner);
        // Resetting right after the read means each run reports only what accumulated since the
        // last run.
        CorrelationCache.setCounter(counterOwner, 0);
        // A zero count produces neither an event nor a log line.
        if (count > 0) {
            // post and log an event
            StringBuilder eventString = new StringBuilder();
            // Message order is stringTable[1], then the count, then stringTable[0], then the cache
            // name.
            eventString.append(stringTable[1]).append(count).append(stringTable[0]).append(CorrelationCache.getName(counterOwner)).append("");
            String event = eventString.toString();
            // Stamped with Clock.now and an empty detail map.
            AgentEventData aed = new AgentEventData(Clock.now(), NotificationSeverity.WARN,
                    EventType.AGENT_EVENT, CollectionUtils2.newMap(), event);
            // The same text goes both to the transaction monitor's event stream and to the warning
            // log.
            TransactionMonitorService3.getTransactionMonitor().getCommonServices().publishEvent(aed);
            CorrelationCache.getLogger().warn( event);
        }
    }
}
