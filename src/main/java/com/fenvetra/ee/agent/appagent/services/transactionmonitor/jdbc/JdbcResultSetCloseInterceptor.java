/*
 * Does its work only when the intercepted method ends: onMethodBeginTracked keeps no state, and
 * onMethodEndTracked passes the method's return value to JdbcCallTracker. When the method threw,
 * the error is reported first and the call is then ended with the failure flag set; otherwise the
 * call is ended with the flag cleared. Name, description and id are class constants, set once in
 * the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class JdbcResultSetCloseInterceptor extends AbstractBciInterceptor
{
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] params, int interceptorId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className,
		String methodName, Object[] params, Throwable error, Object state, int interceptorId) 
	{
		// The early return makes endCall run exactly once per callback, with true only when an
		// error is present.
		if (null != error)
		{
			JdbcCallTracker.reportError(returnValue, className, methodName, error);    		    		
    		JdbcCallTracker.endCall(returnValue, true);   
    		return;
		}
		
		JdbcCallTracker.endCall(returnValue, false); 
    }

	public int getInterceptorId() 
    {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Must stay true, because all of this interceptor's effect happens in onMethodEndTracked.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    /** XOR-obfuscated strings. */
    private static final String name;
    /** XOR-obfuscated strings. */
    private static final String description;

    public static final int interceptorId;

    static
    {
        {
            // Each block transforms its characters in place, with the key cycled by position mod
            // 5; for example, position 7 is XORed with 0x4C.
            char chars[] = ""
                .toCharArray();
            for (int i = 0, n = chars.length; n > i; ++i)
            {
                switch (i % 5)
                {
                    case 0: chars[i] ^= 0x46; break;
                    case 1: chars[i] ^= 0x7D; break;
                    case 2: chars[i] ^= 0x4C; break;
                    case 3: chars[i] ^= 0x76; break;
                    default: chars[i] ^= 0x10; break;
                }
            }
            description = new String(chars).intern();
        }
        {
            char chars[] = ""
                .toCharArray();
            for (int i = 0, n = chars.length; n > i; ++i)
            {
                switch (i % 5)
                {
                    case 0: chars[i] ^= 0x46; break;
                    case 1: chars[i] ^= 0x7D; break;
                    case 2: chars[i] ^= 0x4C; break;
                    case 3: chars[i] ^= 0x76; break;
                    default: chars[i] ^= 0x10; break;
                }
            }
            name = new String(chars).intern();
        }
        // Taken from the registry enum's ordinal, so reordering that enum changes the id.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetCloseInterceptor.ordinal();
    }
}
