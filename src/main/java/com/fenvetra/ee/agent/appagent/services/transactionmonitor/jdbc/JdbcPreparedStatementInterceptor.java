/*
 * Intercepts a prepared-statement bind call and passes the bind index and value to
 * JdbcTransactionContext.dispatchIndexed. It does so only when raw SQL capture is enabled and
 * either a current transaction or an exit call context exists. Only the begin hook does any work:
 * the interceptor asks for the parameters on begin and declines the end callback and its return
 * value. The static initializer sets the name and description, and the id is the ordinal of this
 * interceptor's entry in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/**
 * Records the parameters bound on a prepared statement together with their
 * index position.
 */
public class JdbcPreparedStatementInterceptor extends AbstractBciInterceptor {


    public String getName() {
        return name;
    }

    /**
     * The name of this interceptor
     */
    public static final String name;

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
                    chars[i] ^= 109;
                    break;
                case 1:
                    chars[i] ^= 101;
                    break;
                case 2:
                    chars[i] ^= 16;
                    break;
                case 3:
                    chars[i] ^= 93;
                    break;
                default:
                    chars[i] ^= 74;
                }
            }
            decoded[n] = new String(chars).intern();
        }
        description = decoded[0];
        name = decoded[1];
        // The id is the enum ordinal, so it shifts if entries are reordered in
        // FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementBindInterceptor.ordinal();
    }

    public String getDescription() {
        return description;
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * @see AbstractBciInterceptor
     */
    public boolean shouldCallOnMethodEnd() {
        // No end callback is requested, which is why onMethodEndTracked is left empty.
        return false;
    }

    /**
     * @see AbstractBciInterceptor
     */
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	/**
	 * @see AbstractBciInterceptor
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		// Required, because onMethodBeginTracked reads params[0] and params[1].
		return true;
	}

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int id) {
		// The conditions short-circuit, so the transaction monitor is queried only when raw SQL is
		// enabled and the first argument is an Integer index.
		if (RawSqlConfigListener.isRawSqlEnabled() && (params[0] instanceof Integer) && ((TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() != null) ||
                (TransactionMonitorService3.getTransactionMonitor().getExitCallContext() != null))) {
			// The instanceof test above guards this unboxing; params[1] is the bound value for
			// that index.
			int param = (Integer) params[0];
			JdbcTransactionContext.dispatchIndexed(invokedObject, param, params[1]);
		}
		return null;
	}

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int id) {
		// Not enabled
    }
}
