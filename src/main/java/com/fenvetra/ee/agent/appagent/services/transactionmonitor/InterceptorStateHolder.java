/*
 * Wraps an ExitCallSettings in an InterceptorHandle so it can sit on an interceptor binding, and
 * gets it back by interceptor id. findWrapped asks the transaction monitor's BCI engine registry
 * for that interceptor's bindings and returns the settings held by the first matching holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;

public class InterceptorStateHolder implements InterceptorHandle {
    private ExitCallSettings settings;

    public InterceptorStateHolder(ExitCallSettings settings) {
        this.settings = settings;
    }

    public ExitCallSettings getWrapped() {
        return settings;
    }

    /**
     * Handles of any other type are skipped, as are holders with null settings; if no binding
     * qualifies, the result is null.
     */
    public static ExitCallSettings findWrapped(int interceptorId) {
        InterceptorBinding[] interceptorArray = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(interceptorId).getBindings();

        int length = interceptorArray.length;
        for (int i = 0; i < length; i++) {
            InterceptorHandle handle = interceptorArray[i].getHandle();

            if (handle instanceof InterceptorStateHolder && ((InterceptorStateHolder) handle).getWrapped() != null) {
                return ((InterceptorStateHolder) handle).getWrapped();
            }
        }
        return null;
    }
}
