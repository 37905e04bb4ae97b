/*
 * Records HTTP status codes for Play applications written in Java. On method entry it reads an
 * integer status from a named field of the second argument. It passes that status, the first
 * argument as the request, and a ServletNameResolver to the HttpStatusCounter from the transaction
 * monitor's error service. On method end it calls endErrorCapture on the same counter, so the two
 * hooks bracket each intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/** Tracks HTTP status codes for play applications written in Java. */
public class PlayJavaHttpErrorInterceptor extends AbstractBciInterceptor {

    private static final Logger log;

    private static final String name, description, fieldName;

    private static final int interceptorId;

    static {
        // These are decoded once per class load. name is decoded before the logger is created
        // because it doubles as the logger name.
        fieldName = xorDecode("".toCharArray());
        description = xorDecode("".toCharArray());
        name = xorDecode("".toCharArray());
        log = Logger.getLogger(name);
        interceptorId = FastInterceptorClassRegistry.Id.PlayForJavaHttpErrorCodeInterceptor.ordinal();
    }

    /**
     * A single resolver is created per interceptor instance and shared by every call to
     * onMethodBeginTracked.
     */
    private final ServletHandler servletListener = new ServletNameResolver();

    /**
     * This is looked up once when the interceptor is constructed, so the transaction monitor and
     * its error service must already be available at that point.
     */
    private final HttpStatusCounter handler = TransactionMonitorService3.getTransactionMonitor().getErrorService().getHttpErrorReporter();

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object objectWrappedContext, String cName, String metho, Object[] param, int entryPoint) {
        boolean toggle = AgentFlags.toggle;
        // param must hold at least two elements, and param[1]'s named field must hold an Integer.
        // A null value there fails on unboxing before anything is recorded.
        final int status = (Integer) ReflectionUtil.getFieldValue(param[1], fieldName);
        final Object req = param[0];
        handler.recordHttpStatus(status, req, servletListener);
        // AgentFlags.toggle is flipped only when AgentFlags.flag is set, using the value read
        // before the status was recorded.
        if (AgentFlags.flag)
            AgentFlags.toggle = !toggle;
        return null;
    }

    @Override
    public void onMethodEndTracked(Object objectWrappedContext, Object nameHash, String cName, String metho, Object[] param, Throwable thrown, Object returnVal, int entryPoint) {
        // thrown is not checked, so error capture is ended on both normal and exceptional return.
        handler.endErrorCapture();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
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

    /**
     * Keys by index mod 5 are 8, 99, 103, 50, and 115 for the default case; index 4, for example,
     * uses 115. There is no one-char pre-XOR here, and the array is overwritten in place.
     */
    private static String xorDecode(char[] chars) {
        int i = 0, len = chars.length;
        while (i < len) {
            char c = chars[i];
            char k = 115;
            switch(i % 5) {
              case 0:
                k = 8;
                break;
              case 1:
                k = 99;
                break;
              case 2:
                k = 103;
                break;
              case 3:
                k = 50;
                break;
            }
            chars[i++] = (char) (c ^ k);
        }
        return new String(chars).intern();
    }
}
