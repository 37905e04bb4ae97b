/*
 * Entry-point interceptor for Struts action proxies. createTransaction looks up two no-argument
 * methods on the intercepted object and caches them per runtime class. It then loads their results
 * into a pooled ActionTargetDescriptor taken from the transaction context. bindEntryPoint
 * registers the intercepted class name with the snapshot manager as a Struts action call type.
 * Method lookup and invocation share one failure path, which logs the error and returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.BoundedCache;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class StrutsActionInterceptor extends AbstractEntryPointInterceptor
{
    private static final int interceptorId = FastInterceptorClassRegistry.Id.StrutsActionProxyInterceptor.ordinal();

    private static final Logger logger = Logger.getLogger(decodeXorString(toXorCharArray("")));

    private static final String callTypeKey = decodeXorString(toXorCharArray(""));
    
    /**
     * There are two separate caches keyed by the receiver's runtime class, each created with a
     * bound of 4, and clearCaches empties both.
     */
    private static BoundedCache<Class, Method> nameMethodCache =
    		new BoundedCache<Class, Method>(4);

    private static BoundedCache<Class, Method> valueMethodCache =
    			new BoundedCache<Class, Method>(4);
    
	private static final String[] strings =
		{
			decodeXorString(toXorCharArray("")),
			decodeXorString(toXorCharArray("")),
			decodeXorString(toXorCharArray("")),
			decodeXorString(toXorCharArray("")),
			decodeXorString(toXorCharArray("")),
		};
	
    /**
     * Clears the cached reflective methods.
     */
    public static void clearCaches()
    {
    	nameMethodCache.clear();
    	valueMethodCache.clear();
    }

	/**
     * {@inheritDoc} 
     */
    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 ctx, Object obj, String className, String methodName, Object[] params, int callType)
    {
        try
        {
            // getMethod finds only public methods, inherited ones included. The result is stored,
            // so later calls on the same class skip the lookup.
            Method getActionNameMethod = nameMethodCache.get(obj.getClass());
            
            if (getActionNameMethod == null)
            {
                getActionNameMethod = obj.getClass().getMethod(strings[3]);
                nameMethodCache.put(obj.getClass(), getActionNameMethod);
            }

            Method getNameMethod = valueMethodCache.get(obj.getClass());
            
            if (getNameMethod == null)
            {
                getNameMethod = obj.getClass().getMethod(strings[2]);
                valueMethodCache.put(obj.getClass(), getNameMethod);
            }

            // The descriptor is taken from the context before the methods are invoked, and
            // configure overwrites all its per-action fields.
            ActionTargetDescriptor descriptor = ctx.getOrCreate(ActionTargetDescriptor.class);

            // Both results are cast to String, so a non-String return raises ClassCastException
            // and lands in the catch below.
            String actionName = (String) getActionNameMethod.invoke(obj);

            String methodactionName = (String) getNameMethod.invoke(obj);

            return descriptor.configure(
                    actionName,
                    methodactionName,
                    obj
            );
        }
        catch (Exception e)
        {
            // Any exception, including a missing method or a null obj, is logged with a
            // description of the intercepted call, and null is returned instead of a transaction.
            logger.error(strings[4] +
            		MethodExecutionEnvironment.toString(obj, className, methodName, params), e);
        }

        return null;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void bindEntryPoint(TransactionContext3 ctx, String className, TransactionContext2 target)
    {
        // Only className is used here; ctx and target do not affect the registration.
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(className, CallType.STRUTS_ACTION, callTypeKey);
    }

    /**
     * {@inheritDoc} 
     */
    public String getName()
    {
        return strings[1];
    }

    /**
     * {@inheritDoc} 
     */
    public String getDescription()
    {
        return strings[0];
    }
	
	private static char[] toXorCharArray(String s)
	{
		char[] ca = s.toCharArray();
		
		if (ca.length == 1)
		{
			ca[0] = (char) (ca[0] ^ 0x70);
		}
		
		return ca;
	}
	
	// Decodes an XOR-obfuscated string constant.
	private static String decodeXorString(char[] ca)
	{
		for (int i = 0, length = ca.length; i < length; i++)
		{
			ca[i] = (char) (ca[i] ^ (
			(i % 5 == 0) ? 27 :
			(i % 5 == 1) ? 52 :
			(i % 5 == 2) ? 109 :
			(i % 5 == 3) ? 18 : 112));
		}
		
		return new String(ca).intern();
	}
}
