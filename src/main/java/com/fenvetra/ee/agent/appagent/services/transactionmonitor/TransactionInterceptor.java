/*
 * Gates the inherited POJO entry-point behaviour behind one process-wide switch. When enabled,
 * each bound method call goes on to PojoEntryPoint's onMethodBeginTracked unchanged; when
 * disabled, it returns null at once. It also reports a fixed interceptor id, name and description,
 * and declares its policy disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;

/**
 * The transaction monitor's own entry interceptor. A call of a method it is bound to (the default hooks and the
 * configured class/method pairs of {@link TransactionMonitorBindings}, the class, HTTP, annotation and RMI rules of
 * {@link TransactionMonitorService4}) begins a transaction as a POJO entry point when none runs on the thread, and
 * ends it when that method returns. While the bindings' switch is off ({@link #setEnabled}), calls pass untouched.
 */
public class TransactionInterceptor extends PojoEntryPoint {

    /**
     * Static and volatile, so one write from setEnabled is seen by every instance on every thread
     * at its next call; it starts as true.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        if (!enabled) {
            // Returning null here means the superclass's begin logic does not run for this call.
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, params, siteId);
    }

    @Override
    protected boolean isPolicyDisabled() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.TRANSACTION_ENTRY;
    }

    @Override
    public String getName() {
        return "TransactionInterceptor";
    }

    @Override
    public String getDescription() {
        return "begins a transaction at a method the transaction monitor binds";
    }
}
