/*
 * Accepts only a non-empty CharSequence as the caller id and returns its string form. Anything
 * else, including null or an empty value, yields null, with a debug line naming the value's class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import org.apache.log4j.Logger;

/** Reads the caller's id (the correlation header a sender put on the message) from the value a gatherer extracted. */
final class PojoNameResolver {

    private PojoNameResolver() {
    }

    static String resolveCallerId(Logger log, Object value) {
        if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
            return value.toString();
        }
        if (log.isDebugEnabled()) {
            // A null value is logged as null rather than dereferenced.
            log.debug("no caller id in " + (value == null ? null : value.getClass().getName()));
        }
        return null;
    }
}
