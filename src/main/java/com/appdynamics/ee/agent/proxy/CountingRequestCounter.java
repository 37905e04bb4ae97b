/*
 * Request counter that numbers its reset periods, so a request can give back its slot only in the
 * period it was counted in. reset bumps count under the instance lock before delegating to the
 * parent reset. flushIfCurrent compares a request's remembered count against count under the same
 * lock and decrements the inherited active and per-window counters only on a match.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import org.apache.log4j.Logger;

public class CountingRequestCounter extends RequestCounter {

    private static final Logger logger3 = Logger.getLogger(decode(""));
    /**
     * Period number; volatile so the unlocked first check in flushIfCurrent sees the latest
     * increment.
     */
    private volatile long count;

    /**
     * Constructor
     *
     * @param type Type of request encompassed by this counter.
     */
    public CountingRequestCounter(RequestCounter.Type type) {
        super(type);
    }

    public long getCount() {
        return count;
    }

    /**
     * assignedCount is the period number captured when the request was counted. Example: captured
     * 3, a reset moves count to 4, so flushIfCurrent(id, 3) leaves both counters alone. The second
     * check inside the lock stops a reset landing between the two checks from letting a stale
     * request decrement the new period.
     */
    public void flushIfCurrent(long requestId, long assignedCount) {
        if (assignedCount == this.count) {
            synchronized (this) {
                if (assignedCount == this.count) {
                    // the request's slot is still counted in this period: give it back
                    activeCount.decrementAndGet();
                    counters.getWindow(requestId).decrementAndGet();
                }
            }
        }
        // State is logged whenever debug is on, whether or not anything was decremented.
        if (logger3.isDebugEnabled()) {
            logger3.debug(describeState(requestId));
        }
    }

    @Override
    protected void reset() {
        synchronized (this) {
            // Incrementing before super.reset, inside the lock, means no flush can match the old
            // number once the parent state is cleared.
            count ++;
            super.reset();
        }
    }

    // Reverses the XOR masking applied to embedded string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
