/*
 * Marks custom exit points as asynchronous. It takes all behaviour from CustomExitPointInterceptor
 * and overrides only the exit point type, the name and description constants, and the interceptor
 * id, which it reads from FastInterceptorClassRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit point interceptor for asynchronous custom exit points
 *
 */
public class AsyncCustomExitInterceptor extends CustomExitPointInterceptor {

    public static final String NAME3 = ( "" ).intern();
    public static final String DESCRIPTION3 = ( "" ).intern();

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Within this class, reporting CUSTOM_ASYNC here is the only change in behaviour from the
        // parent.
        return TransactionExitPointType.CUSTOM_ASYNC;
    }


    @Override
    public String getName() {
        return NAME3;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION3;
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getAsyncCustomExitInterceptorId();
    }
}
