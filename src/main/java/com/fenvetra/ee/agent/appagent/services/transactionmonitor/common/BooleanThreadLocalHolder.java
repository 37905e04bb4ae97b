/*
 * Only the initial value is supplied; reading and setting come unchanged from ThreadLocalHolder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;

/** A per-thread flag that is false until the thread sets it. */
public class BooleanThreadLocalHolder extends ThreadLocalHolder<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
