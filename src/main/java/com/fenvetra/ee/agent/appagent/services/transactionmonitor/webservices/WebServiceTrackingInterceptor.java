/*
 * Keeps a tracking flag in TransactionMonitorService3's tracking state. Method begin sets the flag
 * to true only when it was false and returns Boolean.TRUE as the call state, otherwise null.
 * Method end clears the flag whenever the target is non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

public class WebServiceTrackingInterceptor extends AbstractBciInterceptor {

    /**
     * Id taken from the enum position of JBossWSEntryInterceptor in the registry.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossWSEntryInterceptor.ordinal();

    private static final String interceptorName = "";
    private static final String interceptorDescription = "";

	@Override
	public Object onMethodBeginTracked(final Object target, final String className, final String methodName, final Object[] params, 
	        final int frameId2) {
		// booleanValue requires the state to hold a non-null Boolean. A call made while the flag
		// is already set returns null, so only the call that set it gets TRUE.
		if (!TransactionMonitorService3.getInstance().getTrackingState().get().booleanValue()) {
			TransactionMonitorService3.getInstance().getTrackingState().set(Boolean.TRUE);
			return Boolean.TRUE;
		}
		return null;
	}

	@Override
	public void onMethodEndTracked(final Object target, Object returnValue, final String className, final String methodName,
	        final Object[] params, final Throwable thrown, final Object state, final int frameId2) {
		// Clears the flag without checking the state returned at begin, so the end of a call that
		// received null also resets it.
		if (target != null) {
			TransactionMonitorService3.getInstance().getTrackingState().set(Boolean.FALSE);
		}
	}
	

	public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }	
}
