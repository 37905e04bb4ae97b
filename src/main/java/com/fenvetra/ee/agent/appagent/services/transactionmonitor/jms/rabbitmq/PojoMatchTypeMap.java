/*
 * Declares the steps a header handler offers. SessionTracker calls each step on every one of its
 * handlers around a publish, and any step may throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

/**
 * A way to put the correlation header into the message properties a publish call carries: the properties object
 * held in a field of the call's argument, or nested one level deeper.
 */
interface PojoMatchTypeMap {
    /** Replaces the properties held by the argument with a copy carrying the header. */
    void apply(Object holder, String header) throws Exception;

    Object readTarget(Object holder) throws Exception;

    /** Forgets the copy made for the argument. */
    void release(Object holder) throws Exception;
}
