/*
 * Times the span of an intercepted method as a segment in the current thread's timing record. On
 * method begin it looks up the thread's transaction context and that context's timing record,
 * opens a segment and returns the segment's Long token. On method end it takes that token, looks
 * the context and record up again, and stops the same segment. When there is no context or record
 * at begin, null is returned and the end callback does nothing, so begin and end have to run as a
 * pair on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimingRecord;

public class PauseClockInterceptor extends AbstractBciInterceptor {

    /**
     * Name, description and id are static and are set once in the static block, so every instance
     * reports the same identity.
     */
    private static final String name;
    private static final String description;
    private static final int interceptorId;

    // Decodes the XOR-obfuscated description and name.
    static {
        char[] descriptionChars = "".toCharArray();
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 7
        // uses the key for remainder 2, which is 79.
        for (int index = 0; index < descriptionChars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 45;
                    break;
            }
            descriptionChars[index] = (char) (descriptionChars[index] ^ key);
        }
        // Interning makes every lookup of the description share one String instance.
        description = new String(descriptionChars).intern();
        char[] nameChars = "".toCharArray();
        for (int index = 0; index < nameChars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 45;
                    break;
            }
            nameChars[index] = (char) (nameChars[index] ^ key);
        }
        name = new String(nameChars).intern();
        // The id is the ordinal of this interceptor's registry enum constant, so reordering that
        // enum changes the value this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.PauseClockInterceptor.ordinal();
    }

    /**
     * Returns the token from startSegment as the per-call state for onMethodEndTracked, or null
     * when the thread has no transaction context or timing record.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int i) {

        TransactionContext3 txtContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        if(txtContext != null) {
            ThreadTimingRecord timingRecord = TransactionMonitorService3.getTransactionMonitor().getTimingRecord(txtContext);
            if(timingRecord != null) {
                Long token = timingRecord.startSegment();
                return token;
            }
        }

        return null;
    }

    public void onMethodEndTracked(Object token, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable throwable,
                                     Object returnValue, int i) {
        // A null token means begin opened no segment, so there is nothing to stop.
        if(token != null) {
            TransactionContext3 txtContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
            if (txtContext != null) {
                // The record is fetched again rather than carried over from begin; if the context
                // or record is gone by now, the segment is never stopped.
                ThreadTimingRecord timingRecord = TransactionMonitorService3.getTransactionMonitor().getTimingRecord(txtContext);
                if (timingRecord != null) {
                    timingRecord.stopSegment((Long) token);
                }
            }
        }
    }

    /**
     * Always true, so the engine is asked to run onMethodEndTracked, which is where the segment
     * opened at begin is closed.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
