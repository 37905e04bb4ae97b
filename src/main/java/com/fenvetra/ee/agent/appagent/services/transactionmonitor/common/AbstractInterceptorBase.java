/*
 * Default base for entry-point data: never bound, and nothing to reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Base of the entry-point data an entry interceptor keeps on the thread's context, one object of each kind (an HTTP
 * request, a JMS message, a web-service call, a Struts action...). The thread reuses its object for each call: it is
 * reset before it is filled again, so it never belongs to one transaction.
 */
public abstract class AbstractInterceptorBase implements TransactionContext2 {

    /**
     * Always false at this level, so a subclass has to override it to report true.
     */
    public boolean isBound() {
        return false;
    }

    /** Forgets the last call; subclasses clear their own fields and call this. Nothing is held at this level. */
    public void reset() {
    }
}
