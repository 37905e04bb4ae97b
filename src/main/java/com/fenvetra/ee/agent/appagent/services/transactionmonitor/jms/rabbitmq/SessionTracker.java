/*
 * bind records the holder in a thread-local and then runs every handler's apply. release clears
 * the thread-local and then runs every handler's release. reset reads the thread-local and
 * releases whatever a bind left behind when its release was never reached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import org.apache.log4j.Logger;

/**
 * Puts the outgoing correlation header into the properties of a message being published, for the length of the
 * publish call, through the field handlers; what a failed call left bound on the thread is released by
 * {@link #reset()} before the next publish.
 */
final class SessionTracker {
    private static final Logger LOG = Logger.getLogger(SessionTracker.class);
    private static final PojoMatchTypeMap[] HANDLERS = {new FieldHandler(), new NestedFieldHandler()};
    private static final ThreadLocal<Object> BOUND = new ThreadLocal<Object>();

    void bind(Object holder, String header) {
        BOUND.set(holder);
        for (PojoMatchTypeMap handler : HANDLERS) {
            try {
                // Each handler is tried on its own: a failure is logged at debug level and the
                // loop goes on. One handler's exception therefore never stops the other handler
                // and never reaches the caller.
                handler.apply(holder, header);
            } catch (Exception e) {
                LOG.debug(handler.getClass().getSimpleName(), e);
            }
        }
    }

    void release(Object holder) {
        BOUND.remove();
        for (PojoMatchTypeMap handler : HANDLERS) {
            try {
                handler.release(holder);
            } catch (Exception e) {
                LOG.debug(handler.getClass().getSimpleName(), e);
            }
        }
    }

    static void reset() {
        Object stale = BOUND.get();
        if (stale != null) {
            new SessionTracker().release(stale);
        }
    }
}
