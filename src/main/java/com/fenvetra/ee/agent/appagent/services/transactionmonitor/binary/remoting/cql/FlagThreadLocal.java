/*
 * Thread-local Boolean that starts as FALSE on each thread, so get never returns null before a
 * set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/** The thread's suppression flag of the CQL correlation (AbstractMatchPointRegistrar): off until a thread sets it. */
final class FlagThreadLocal extends ThreadLocal<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
