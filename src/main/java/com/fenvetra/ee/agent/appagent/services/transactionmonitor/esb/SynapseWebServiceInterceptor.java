/*
 * Names Synapse web service transactions after the service. Before an invocation, if no
 * transaction is running, the name returned by a method on the first parameter is set as the
 * thread's transaction name. A reflective failure is logged and leaves the name unset. After the
 * parent class binds the entry point, a LazyServiceInfo transaction context is resolved. Names and
 * log text are decoded once, at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisServiceInterceptorDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Captures the web service name as the transaction name for Synapse web
 * service transactions.
 */
public class SynapseWebServiceInterceptor extends AxisServiceInterceptorDefinition  {
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	private static final Logger logger;
	/**
	 * Used both to check for a running transaction and to reach the thread context that receives
	 * the name.
	 */
	private final TransactionMonitor transactionInfo = TransactionMonitorService3.getTransactionMonitor();

	private static final String[] strings;
	
	static {
		strings = new String[] {
				decodeString(xorChars("")),
			    decodeString(xorChars("")),
		};
		name = decodeString(xorChars(""));
		description = decodeString(xorChars(""));
		interceptorId = FastInterceptorClassRegistry.Id.SynapseWebServiceInterceptor.ordinal();
		logger = Logger.getLogger(decodeString(xorChars("")));
	}
	
	/*
	 * *************************************************************************
	 * Interceptor
	 * *************************************************************************
	 */
	@Override
	public int getInterceptorId()  {
		return interceptorId;
	}
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getDescription() {
		return description;
	}
	
	
	/*
	 * *************************************************************************
	 * Web Service Interceptor
	 * *************************************************************************
	 */
	@Override
	protected void beforeInvoke(TransactionContext3 outbound, Object callee, String calleeClass,
			String calleeMethod, Object[] params) {
		// Name the transaction only if there is no transaction in progress
		if (this.transactionInfo.getCurrentTransaction() == null) {
			// params[0] is taken as the message context; a null name leaves the thread's
			// transaction name as it was.
			String nameToUse = this.readNameFrom(params[0]);
			if (nameToUse != null) 
				transactionInfo.getThreadContext().setTransactionName(nameToUse);
		}		
	}
	
	/**
	 * Returns the result of the no-argument method named by strings[1]. If that reflective call
	 * throws ReflectionException2, the error is logged and null is returned.
	 */
	private String readNameFrom(Object messageContext) {
		String nameToUse = null;

		try {
			//Get the  web service name
			nameToUse = (String) ReflectionUtil.invokeMethod(
					messageContext,
					strings[1],
					ReflectionConstants.NO_PARAM_TYPES,
					ReflectionConstants.NO_ARGS);

		} catch (ReflectionException2 e) {
			logger.warn(strings[0], e);
		}

		return nameToUse;
	}
	
	@Override 
	protected void bindEntryPoint(TransactionContext3 outbound, String methodName,TransactionContext2 transactionContext) {
		// The parent class binds first. resolve is then called only when the context is a
		// LazyServiceInfo; any other type, or null, is skipped.
		super.bindEntryPoint(outbound,methodName,transactionContext);
		// Lazily loaded service info is resolved once the call has finished
		if( (transactionContext!=null) &&  ( transactionContext instanceof LazyServiceInfo ) ) {
			((LazyServiceInfo)transactionContext).resolve();
		}
	}
	
	
	/**
	 * Only a one-character input is changed, by XOR with 105; all others come back as their plain
	 * characters.
	 */
	private static char[] xorChars(final String c)
	{
		final char[] chars = c.toCharArray();

		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 105);
		}

		return chars;
	}

	/**
	 * The keys by index mod 5 are 30, 126, 8, 30 and 105; for example, index 6 uses 126. The array
	 * is changed in place and the result is interned.
	 */
	private static String decodeString(final char[] decryptedChars)
	{
		int len;

		for (int i = 0, len$ = len = decryptedChars.length; i < len$; len = ++i)
		{
			int key = decryptedChars[i];
			switch (i % 5)
			{
			case 0:
				key ^= 30;
				break;
			case 1:
				key ^= 126;
				break;
			case 2:
				key ^= 8;
				break;
			case 3:
				key ^= 30;
				break;
			default:
				key ^= 105;
				break;
			}
			decryptedChars[i] = (char) key;
		}
		return new String(decryptedChars).intern();
	}



}
