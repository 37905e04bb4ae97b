/*
 * Builds the call context for a service exit by reflectively asking the intercepted object for a
 * service object and an operation name. ServiceNameResolver turns the service object into the
 * service name and transport URL. The operation name comes from ReflectionUtil.invokeFirst, which
 * is given three candidate method names. Each getter passes its field through
 * StringUtils.defaultIfEmpty with a null default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ServiceExitCallInfo extends BaseCallContext {

    static Logger log;

    String serviceName;
    String operationName;
    String endpointUrl;

    static {
        log = Logger.getLogger(decodeString(toCharBuffer("")));
    }

    private static final String[] strings = {
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer(""))
    };

    /**
     * The steps depend on their order: the resolver can only be built after the service lookup
     * succeeds. Any ReflectionException2 leaves the fields after the failing step null. For
     * example, a failure in invokeFirst keeps serviceName and endpointUrl but leaves operationName
     * null. Errors not marked suppressed are logged.
     */
    protected ServiceExitCallInfo(MethodExecutionEnvironment environment) {
        super(environment);
        ServiceNameResolver serviceInfo;
        try {
            Object invokedObject = environment.getInvokedObject();
            Object service = ReflectionUtil.invokeMethod(invokedObject, strings[3]);
            serviceInfo = new ServiceNameResolver(service);

            serviceName = serviceInfo.getServiceName();
            endpointUrl = serviceInfo.getTransportUrl();
            // The three method names are handed to invokeFirst in this order, and its result is
            // cast to String.
            operationName = (String) ReflectionUtil.invokeFirst(invokedObject, new String[]{strings[1], strings[4], strings[2]});
        	if (log.isDebugEnabled()) {
                // Built from the getters rather than the fields, so the logged values are the same
                // ones that callers see.
                log.debug(getOperationName() + strings[0] + getServiceName() + strings[0] + getTransportUrl());
                }
        } catch (ReflectionException2 e) {
        	if(!e.isSuppressed())
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public String getServiceName() {
        return StringUtils.defaultIfEmpty(serviceName, null);
    }

    @Override
    public String getOperationName() {
        return StringUtils.defaultIfEmpty(operationName, null);
    }

    @Override
    public String getTransportUrl() {
        return StringUtils.defaultIfEmpty(endpointUrl, null);
    }

    /**
     * Makes a mutable char array for decodeString. A one-character array is first XORed with 53.
     */
    private static char[] toCharBuffer(String string) {
        char[] buffer = string.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 53;
        }
        return buffer;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5 (index 3 uses 'X', index 8 also
     * 'X'), then interns the result.
     */
    private static String decodeString(char[] buffer) {
        for (int offset = 0, len = buffer.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    buffer[offset] ^= 23;
                    break;
                case 1:
                    buffer[offset] ^= 'v';
                    break;
                case 2:
                    buffer[offset] ^= '?';
                    break;
                case 3:
                    buffer[offset] ^= 'X';
                    break;
                default:
                    buffer[offset] ^= 53;
            }
        }
        return new String(buffer).intern();
    }
}
