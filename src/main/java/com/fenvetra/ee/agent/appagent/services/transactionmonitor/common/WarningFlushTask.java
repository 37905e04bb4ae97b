/*
 * Flushes the warning data buffered in a WarningCounter as one registration request. A run stops
 * early when the counter is suppressed; otherwise it may report a pending event through the event
 * throttle. It then moves every pending record into the counter's batch and turns each batched
 * record into a request. The requests are registered through the counter's EMPTY object, and each
 * returned key goes into the registered records. The batch and the request list are cleared at the
 * end of every run, whatever the outcome.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.Iterator;
import java.util.Map;

class WarningFlushTask implements Task {

    private static final String[] strings;

    public WarningFlushTask(WarningCounter outer, final WarningCounter warningCounter) {
        this.outer = outer;
        this.counter = warningCounter;
    }

    final WarningCounter outer;
    private final WarningCounter counter;

    public void run() {

        Map transactionMap;

        try {

            // A suppressed counter skips the whole run, including the event report.
            if (WarningCounter.isSuppressed(counter)) {
                return;
            }

            if (counter.eventPending) {
                EventType eventType = counter.getEventType();
                // The throttle decides by event type and key, so a pending event may go unreported
                // on this run; the reported message includes the current count.
                if (counter.agentContext.getCommonServices().getEventThrottle().shouldReport(eventType, counter.eventKey)) {
                    counter.agentContext.getCommonServices().getEventThrottle().report(eventType, strings[4] + counter.count + strings[2]);
                }
            }

            // The event report above happens even when there are no records to flush.
            if (WarningCounter.getPendingRecords(counter).isEmpty()) {
                return;
            }

            // Each key's record leaves the pending map as it moves into the batch.
            for (Iterator<String> it = WarningCounter.getPendingRecords(counter).keySet().iterator(); it.hasNext();) {
                String key = it.next();
                DataRecord dataRecord = WarningCounter.getPendingRecords(counter).remove(key);
                WarningCounter.getBatch(counter).add(dataRecord);
            }

            for (Iterator iterator = WarningCounter.getBatch(counter).iterator(); iterator
                    .hasNext();) {
                DataRecord data = (DataRecord) iterator.next();
                WarningCounter.getRequests(counter).add(
                        counter.createRequest(counter.EMPTY, data.getName(), data.getType(),
                                 data.getDetails(), data.getSource()));
            }

            // Nothing is registered when no requests were built.
            if (WarningCounter.getRequests(counter).size() > 0) {
                transactionMap = counter.EMPTY
                        .register(WarningCounter.getRequests(counter), counter.postOptions).getMap();

                if (null != transactionMap && !transactionMap.isEmpty()) {
                    counter.logger.info(strings[0] + transactionMap + "");

                    for (Iterator it = transactionMap.keySet().iterator(); it
                            .hasNext();) {
                        String key = (String) it.next();

                        // putIfAbsent keeps the first value stored for a key; a later registration
                        // of the same key does not replace it.
                        WarningCounter.getRegisteredRecords(counter).putIfAbsent(key, transactionMap.get(key));
                    }

                } else {
                    // A null or empty result is logged as an error and nothing is added to the
                    // registered records.
                    counter.logger.error(strings[3]);
                }
            }

        } catch (Throwable ex) {
            counter.logger.error(strings[1], ex);

        } finally {
            // Runs even after an early return or an exception, so each run starts with an empty
            // batch and request list; records already taken from the pending map are not put back.
            WarningCounter.getBatch(counter).clear();
            WarningCounter.getRequests(counter).clear();
        }
    }

    static {

        strings = new String[] {
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray())
        };
    }

    private static String xorDecode(char[] val)
    {
        int len = val.length;
        for (int i = 0; i < len; i++)
        {
            val[i] ^= (i % 5 == 0 ? 126 : i % 5 == 1 ? 102 : i % 5 == 2 ? 89 : i % 5 == 3 ? 16 : (char)0x6b);
        }
        return new String(val).intern();
    }

}
