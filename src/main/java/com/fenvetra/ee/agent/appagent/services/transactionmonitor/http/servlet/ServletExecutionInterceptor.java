/*
 * Records the HTTP status of a servlet call on entry and closes error capture on exit, both
 * through the monitor's HTTP error reporter. The begin hook passes the first argument, the invoked
 * object and a DefaultServletHandler to recordHttpStatus, then returns no state. The end hook
 * calls endErrorCapture on every exit, whether or not an exception was thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;

public class ServletExecutionInterceptor extends AbstractBciInterceptor {
    /**
     * One handler per interceptor instance, shared by every call it intercepts.
     */
    private final ServletHandler handler = new DefaultServletHandler();

    private static final String name = xorDecode("".toCharArray());

    private static final String description = xorDecode("".toCharArray());

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedMethodName, String invokedClassName, Object[] args, int bciSiteId) {
        // args[0] must be an Integer. A null unboxes into a NullPointerException, and any other
        // type throws ClassCastException.
        int hashcode = (Integer) args[0];
        getServletHooks().recordHttpStatus(hashcode, invokedObject, handler);
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValueOrNull, String invokedMethodName, String invokedClassName, Object[] args, Throwable e, Object state, int bciSiteId) {
        getServletHooks().endErrorCapture();
    }

    /**
     * Resolves the reporter on every call through the global monitor instead of caching it.
     */
    public static HttpStatusCounter getServletHooks() {
        return TransactionMonitorService3.getTransactionMonitor().getErrorService().getHttpErrorReporter();
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        // Asks the registry each time instead of keeping a fixed ordinal.
        return FastInterceptorClassRegistry.findInterceptorId();
    }

    // XORs each char with a key repeating every five positions
    private static String xorDecode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five positions. For example, index 6 gives 6 % 5 = 1 and so key
            // 56.
            switch (index % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
