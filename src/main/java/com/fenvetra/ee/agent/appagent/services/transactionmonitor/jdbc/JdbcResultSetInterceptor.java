/*
 * Intercepts a result-set call whose boolean return value drives JdbcCallTracker. On begin it
 * calls finishCall for the invoked object. On end it reports any thrown error and ends the call as
 * failed, calls finishTimedCall when the method returned true, and otherwise ends the call as not
 * failed. Both hooks return at once when JdbcCallTracker.disabled is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;

@SuppressWarnings("unchecked")
public class JdbcResultSetInterceptor extends AbstractBciInterceptor {

    private static final String name;
    /**
     * The description of this interceptor
     */
    private static final String description;
    private static final int interceptorId;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0, length = chars.length; i < length; i++) {
                switch (i % 5) {
                case 0:
                    chars[i] ^= 85;
                    break;
                case 1:
                    chars[i] ^= 96;
                    break;
                case 2:
                    chars[i] ^= 79;
                    break;
                case 3:
                    chars[i] ^= 76;
                    break;
                default:
                    chars[i] ^= 63;
                }
            }
            decoded[n] = new String(chars).intern();
        }
        name = decoded[0];
        description = decoded[1];
        // The id is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetInterceptor.ordinal();
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * @see AbstractBciInterceptor
     */
    public boolean shouldCallOnMethodEnd() {
        // The end callback is needed because the outcome of the call is handled in
        // onMethodEndTracked.
        return true;
    }

    /**
     * @see AbstractBciInterceptor
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // Required, because onMethodEndTracked reads returnValue as a Boolean.
        return true;
    }


    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int id) {
    	if (JdbcCallTracker.disabled) { return null; }
        JdbcCallTracker.finishCall(invokedObject);
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int id) {
        // The flag is read once, so all branches below see the same value.
        int guard = AgentFlags.branchGuard;
    	if (JdbcCallTracker.disabled) { return; }
        if (null != thrown) {
            JdbcCallTracker.reportError(invokedObject, className, methodName, thrown);
            JdbcCallTracker.endCall(invokedObject, true);
            // When the guard is zero, the error path ends here and the return value is never
            // examined.
            if (guard == 0) {
                return;
            }
        }
        // The cast and unboxing need a non-null Boolean return value.
        if ((Boolean) returnValue) {
            JdbcCallTracker.finishTimedCall(invokedObject, className, methodName);
            // When the guard is zero, a true result skips the endCall below.
            if (guard == 0) {
                return;
            }
        }
        JdbcCallTracker.endCall(invokedObject, false);
    }
}
