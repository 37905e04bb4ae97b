/*
 * Records the service name, operation name and endpoint URL of an outgoing call, all read from the
 * first argument of the intercepted method. The constructor fetches the three values once by
 * reflection, so the getters only return stored fields. toString formats the argument and the
 * three values. When AgentFlags.counting is set, toString also raises the shared
 * AgentFlags.counter by one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ExitCallDetails extends BaseCallContext {

    static Logger log;

    Object target = null;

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
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer(""))
    };

    /**
     * Precondition: getParamValues() must have at least one element, because the index is read
     * before the try. The three lookups run in order inside one try, so a ReflectionException2
     * leaves every later field null. For example, a failure on the service-name lookup makes all
     * three getters return null. Only exceptions not marked suppressed are logged.
     */
    protected ExitCallDetails(MethodExecutionEnvironment environment) {
        super(environment);
        target = environment.getParamValues()[0];
        try {
            // The service name goes through StringUtils.toStringValue, so a result of any type is
            // accepted. The operation name and URL results are cast directly to String.
            serviceName = StringUtils.toStringValue(ReflectionUtil.invokeMethod(target, strings[4]));
            operationName = (String) ReflectionUtil.invokeMethod(target, strings[6]);
            endpointUrl = (String) ReflectionUtil.invokeMethod(target, strings[5]);
        } catch (ReflectionException2 e) {
        	if(!e.isSuppressed())
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String getTransportUrl() {
        return endpointUrl;
    }

    @Override
    public String toString() {
    	// Copies the counter into a local, builds the text, and writes the local plus one back
    	// only when counting is on. For example, a counter of 4 becomes 5 after one call.
    	int count = AgentFlags.counter ;
    	final StringBuilder sb = new StringBuilder();
        sb.append(strings[1]).append(target).append(strings[2])
                .append(serviceName).append('\'')
                .append(strings[3]).append(operationName).append('\'')
                .append(strings[0]).append(endpointUrl).append('\'');
        sb.append('}');
        String r = sb.toString();
        if (AgentFlags.counting) {
        	count++;
        	AgentFlags.counter=count;
        }
        
        return r;
    }

    /**
     * Makes a mutable char array for decodeString. A one-character array is first XORed with 4.
     */
    private static char[] toCharBuffer(String string) {
        char[] buffer = string.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 4;
        }
        return buffer;
    }

    /**
     * XORs each char in place with one of five keys picked by index modulo 5 (index 6 uses 16),
     * then interns the result.
     */
    private static String decodeString(char[] buffer) {
        for (int offset = 0, len = buffer.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    buffer[offset] ^= 14;
                    break;
                case 1:
                    buffer[offset] ^= 16;
                    break;
                case 2:
                    buffer[offset] ^= ';';
                    break;
                case 3:
                    buffer[offset] ^= 3;
                    break;
                default:
                    buffer[offset] ^= 4;
            }
        }
        return new String(buffer).intern();
    }
}
