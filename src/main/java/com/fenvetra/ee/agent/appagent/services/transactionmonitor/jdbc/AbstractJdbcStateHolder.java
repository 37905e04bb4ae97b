/*
 * Keeps a per-thread StatementCache inside a shared ThreadLocalHolder for JDBC delegates, and
 * creates it the first time a thread asks for state. Subclasses read or create state through
 * getOrCreateState and reset it with flushState. They drop it for all threads with clearCache, or
 * for one thread with cleanupThread. Each maintenance method catches and logs its own exceptions,
 * so a failure during cleanup never reaches the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.Cleanable;
import com.fenvetra.ee.agent.util.ThreadCleanup;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import org.apache.log4j.Logger;

public abstract class AbstractJdbcStateHolder implements JdbcDelegate {
    /**
     * Log message prefixes decoded at class load: index 0 is used for the thread-cleanup error, 1
     * for the clear warning and 2 for the flush error.
     */
    private static final String[] strings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Shared holder whose value belongs to each thread separately; getCache returns this same
     * holder, and cleanupThread hands it to ThreadCleanup.
     */
    protected final ThreadLocalHolder<StatementCache> sessionCache;

    public AbstractJdbcStateHolder(ThreadLocalHolder<StatementCache> sessionCache) {
        this.sessionCache = sessionCache;
    }

    /**
     * Returns the calling thread's cache, storing a new one first when none is set, so callers
     * never get null.
     */
    protected StatementCache getOrCreateState() {
        StatementCache s = sessionCache.get();
        if (s == null) {
            s = new StatementCache(false);
            sessionCache.set(s);
        }
        return s;
    }

    protected void clearCache() {
        try {
            sessionCache.clearAll();
        }
        catch (Exception e) {
            log.warn(strings[1], e);
        }
    }

    /**
     * Passes the holder to ThreadCleanup as a Cleanable so that thread's entry can be released;
     * any exception is logged with the thread in the message.
     */
    protected void cleanupThread(Thread thread) {
        try {
            ThreadCleanup.cleanup(thread, log, new Cleanable[]{sessionCache});
        } catch (Exception ex) {
            log.error(strings[0] + thread + "", ex);
        }
    }

    /**
     * Goes through getOrCreateState, so a thread with no cache gets a new one that is then reset
     * rather than being skipped.
     */
    protected void flushState() {
        try {
            StatementCache s = getOrCreateState();
            s.reset();
        } catch (Exception ex) {
            log.error(strings[2] + Thread.currentThread() + "", ex);
        }
    }

    public ThreadLocalHolder<StatementCache> getCache() {
        return sessionCache;
    }

    /**
     * Changes only a one-character input, by XOR with a fixed key; empty or longer inputs go to
     * decodeString unchanged.
     */
    private static char[] decodeChars(String str) {
        char[] array = str.toCharArray();
        if (array.length == 1) {
            array[0] ^= 63;
            return array;
        }
        return array;
    }

    /**
     * XORs each char in place with one of five keys, chosen by its index modulo 5, then interns
     * the result so equal texts share one instance.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 104);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 95);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 52);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 20);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 63);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
