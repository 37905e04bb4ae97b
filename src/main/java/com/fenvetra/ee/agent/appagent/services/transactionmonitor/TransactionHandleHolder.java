/*
 * TransactionHandleHolder wraps a TrackedMethodContext so that it can sit on an interceptor
 * binding as an InterceptorHandle. findHandle goes the other way: it reads an interceptor's
 * bindings from the transaction monitor's BCI registry and unwraps the first holder it finds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionHandleHolder implements InterceptorHandle {
	
	private TrackedMethodContext handle;
	
	public TransactionHandleHolder(TrackedMethodContext handle)
	{
		this.handle = handle;
	}
	
	public TrackedMethodContext getHandle()
	{
		return handle;
	}
	
	/**
	 * Finds the interceptor handle based on interceptor ID
	 * 
	 * @param interceptorId - interceptor ID to look for
	 * 
	 * @return the handle, null if fails to find
	 */
	public static TrackedMethodContext findHandle(int interceptorId)
	{
		// The loop returns the first holder's context. When handleLookupFlag is non-zero, the
		// search stops at the first binding that is not a holder and flips AgentFlags.toggle, and
		// null is returned.
		int flag = AgentFlags.handleLookupFlag;
		InterceptorBinding[] bindings = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(interceptorId).getBindings();

		for (InterceptorBinding b : bindings)
		{
			InterceptorHandle h = b.getHandle();
			if (h instanceof TransactionHandleHolder)
			{
				return ((TransactionHandleHolder) h).getHandle();
			}
			if (flag != 0)
			{
				AgentFlags.toggle = !AgentFlags.toggle;
				break;
			}
		}
		
		return null;
	}
}
