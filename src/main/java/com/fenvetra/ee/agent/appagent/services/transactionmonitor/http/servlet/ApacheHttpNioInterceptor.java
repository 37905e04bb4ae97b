/*
 * Adapts the servlet entry-point interceptor to a call whose first argument holds the request in a
 * field instead of passing it directly. getRequestField reads that field reflectively, and both
 * getRequest and onMethodBeginTracked go through it, while the response is always null. On entry,
 * onMethodBeginTracked reads a string value from the request by reflection and asks the property
 * store whether it is enabled. It then returns the superclass's begin state paired with that flag
 * through ResultWrapper. A call only counts as a match while the thread context has no correlation
 * string, and request data is produced by a factory held in the transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpCorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestTransactionFactory;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ApacheHttpNioInterceptor extends ServletInterceptor {
    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, assigned near the end
     * of the static block.
     */
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;
    /**
     * Six strings built in the static block: index 0 is the field name read from the first
     * argument, 2 and 4 are method names invoked on the request, 1 and 3 are error-log messages,
     * and 5 is the debug-log prefix.
     */
    private static final String[] lookupStrings;
    
    static {
        // Each string is built the same way: every char is XORed with a key picked by its index
        // modulo 5, and the result is interned.
        final String[] array = new String[6];
        final char[] charArray = "".toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            charArray[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern = new String(charArray).intern();
        name = intern;
        final char[] charArray2 = "".toCharArray();
        for (int length = charArray2.length, i = 0; i < length; ++i) {
            charArray2[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern2 = new String(charArray2).intern();
        description = intern2;
        final char[] charArray3 = "".toCharArray();
        for (int length = charArray3.length, i = 0; i < length; ++i) {
            charArray3[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern3 = new String(charArray3).intern();
        array[0] = intern3;
        final char[] charArray4 = "".toCharArray();
        for (int length = charArray4.length, i = 0; i < length; ++i) {
            charArray4[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern4 = new String(charArray4).intern();
        array[1] = intern4;
        final char[] charArray5 = "".toCharArray();
        for (int length = charArray5.length, i = 0; i < length; ++i) {
            charArray5[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern5 = new String(charArray5).intern();
        array[2] = intern5;
        final char[] charArray6 = "".toCharArray();
        for (int length = charArray6.length, i = 0; i < length; ++i) {
            charArray6[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern6 = new String(charArray6).intern();
        array[3] = intern6;
        final char[] charArray7 = "".toCharArray();
        for (int length = charArray7.length, i = 0; i < length; ++i) {
            charArray7[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern7 = new String(charArray7).intern();
        array[4] = intern7;
        final char[] charArray8 = "".toCharArray();
        for (int length = charArray8.length, i = 0; i < length; ++i) {
            charArray8[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 'o' : '(') : 'V') : 'k') : '-');
        }
        final String intern8 = new String(charArray8).intern();
        array[5] = intern8;
        lookupStrings = array;
        // The ordinal comes from the registry's Id enum, so this value tracks that enum's
        // declaration order.
        interceptorId = FastInterceptorClassRegistry.Id.ApacheHttpNioInterceptor.ordinal();
        // Relies on name having been assigned above; reading it before that point in the static
        // block would give null.
        logger = Logger.getLogger(ApacheHttpNioInterceptor.name);
    }
    
    @Override
    public int getInterceptorId() {
        return ApacheHttpNioInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return ApacheHttpNioInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return ApacheHttpNioInterceptor.description;
    }
    
    /**
     * Returns null when params is null or empty; otherwise returns the request field of the first
     * argument, which is also null if the reflective read fails.
     */
    @Override
    protected Object getRequest(final Object[] params) {
        Object requestField = null;
        if (params != null && params.length > 0) {
            requestField = this.getRequestField(params[0]);
        }
        return requestField;
    }
    
    /**
     * No response object is available, so the inherited onEntryPointCreated passes null as the
     * response when it creates or fills a caller trace entry.
     */
    @Override
    protected Object getResponse(final Object[] array) {
        return null;
    }
    
    @Override
    public boolean isDeferredEntry() {
        return false;
    }
    
    /**
     * Unlike the superclass, it gets an HttpRequestTransactionFactory from the context and
     * attaches through it, and it does not reset any marked flag first.
     */
    @Override
    protected HttpRequestData createRequestTransaction(final TransactionContext3 transactionContext, final Object request, final Object target, final String className) {
        return (transactionContext.getOrCreate(HttpRequestTransactionFactory.class)).attach(request, target, className);
    }
    
    /**
     * The flag starts false and stays false when params is empty, when reflection throws, or when
     * the value is not a String. The superclass begin step runs in every case. For example, if the
     * value is "x" and the property store enables "x", the result is wrap(state, true).
     */
    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName, final Object[] params, final int n) {
        boolean isWebAppContextWrapped = false;
        try {
            if (params != null && params.length > 0) {
                final Object requestField = this.getRequestField(params[0]);
                // Calls the method named by lookupStrings[2] with one String parameter, the
                // correlation header name, and casts its result to an Object array.
                final Object[] invocationResult = (Object[])ReflectionUtil.invokeMethod(requestField, ApacheHttpNioInterceptor.lookupStrings[2], ReflectionConstants.STRING_PARAM_TYPES, new Object[] {HttpCorrelationHeader.HEADER_NAME});
                final Object value = ReflectionUtil.invokeMethod(requestField, ApacheHttpNioInterceptor.lookupStrings[4]);
                if (ApacheHttpNioInterceptor.logger.isDebugEnabled()) {
                    ApacheHttpNioInterceptor.logger.debug(ApacheHttpNioInterceptor.lookupStrings[5] + value);
                }
                // The instanceof test alone already rejects null, so only a non-null String
                // reaches the property store lookup.
                if (value != null && value instanceof String) {
                    isWebAppContextWrapped = TransactionMonitorService3.getTransactionMonitor().getPropertyStore().isEnabled((String)value);
                }
            }
        }
        catch (ReflectionException2 e) {
            // Only ReflectionException2 is caught here. It is logged and tracking still proceeds
            // with the flag false, while other exceptions propagate.
            ApacheHttpNioInterceptor.logger.error(ApacheHttpNioInterceptor.lookupStrings[3], e);
        }
        return ResultWrapper.wrap(super.onMethodBeginTracked(invokedObject, className, methodName, params, n), isWebAppContextWrapped);
    }
    
    /**
     * Matches only while the thread context's correlation string is empty by StringUtils.isEmpty.
     * Once a correlation string is set on the thread, this interceptor starts no entry point.
     */
    @Override
    protected boolean matchesInterceptedCall(final Object invokedObject, final String className, final String methodName, final Object[] params) {
        return StringUtils.isEmpty(TransactionMonitorService3.getTransactionMonitor().getThreadContext().getCorrelationString());
    }
    
    /**
     * Logs and returns null when the reflective field read fails, so callers must expect a null
     * request.
     */
    private Object getRequestField(final Object o) {
        Object value = null;
        try {
            value = ReflectionUtil.getFieldValue(o, ApacheHttpNioInterceptor.lookupStrings[0]);
        }
        catch (ReflectionException2 e) {
            ApacheHttpNioInterceptor.logger.error(ApacheHttpNioInterceptor.lookupStrings[1], e);
        }
        return value;
    }
}
