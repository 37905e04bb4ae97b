/*
 * Reads the correlation header by calling the message's getInboundProperty(String) reflectively
 * with the header name, so no Mule type is needed at compile time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpCorrelationHeader;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/** Reads the agent's correlation header from an inbound Mule message (its inbound property of that name). */
public final class MuleCorrelationHelper {

    private MuleCorrelationHelper() {
    }

    public static String getCorrelationHeader(Object message, Logger logger) throws ReflectionException2 {
        Object value = ReflectionUtil.invokeMethod(message, "getInboundProperty", ReflectionConstants.STRING_PARAM_TYPES,
                new Object[] {HttpCorrelationHeader.HEADER_NAME});
        if (logger.isDebugEnabled()) {
            logger.debug("Mule correlation header: " + value);
        }
        // A missing property gives null; any other value becomes text through toString.
        return value == null ? null : value.toString();
    }
}
