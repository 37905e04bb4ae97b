/*
 * Reads a web service call's transport URL, service name and operation name once, at construction.
 * It does this by following chains of field names through the first method argument and through
 * the invoked object. The getters only return these stored values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * CallContext for WebService transactions, which need data from the Invoked Object.
 */
public class WebServiceCallContext implements CallContext {

    public static final Logger logger = Logger.getLogger(decode(encode("")));

    public static final String[] invokedKeys = new String[]{decode(encode("")), decode(encode("")), decode(encode(""))};
    public static final String[] paramKeys = new String[]{decode(encode("")), decode(encode(""))};
    public static final String[] fieldKeys = new String[]{decode(encode("")), decode(encode("")), decode(encode("")), decode(encode(""))};
    private static final String[] strings = new String[]{
        decode(encode("")),
        decode(encode("")),
        decode(encode("")),
        decode(encode(""))
    };

    private String invokedValue;
    private String fieldValue;
    private String paramValue;

    /**
     * The steps run in order: param, invoked, field. An exception in one stops the rest and is
     * logged as a warning, not rethrown. With no parameters, indexing [0] throws and all three
     * values stay null; a non-String at the end of fieldKeys throws ClassCastException after the
     * first two are set.
     */
    public WebServiceCallContext(MethodExecutionEnvironment environment) {
        try {
            this.paramValue = StringUtils.toStringValue(ReflectionUtil.getFieldChain(environment.getParamValues()[0], paramKeys));
			if (logger.isDebugEnabled()) {
				logger.debug(strings[0] + paramValue);
			}

            this.invokedValue = StringUtils.toStringValue(ReflectionUtil.getFieldChain(environment.getInvokedObject(), invokedKeys));
			if (logger.isDebugEnabled()) {
				logger.debug(strings[1] + invokedValue);
			}
			
            // Unlike the other two, this value is cast rather than converted with
            // StringUtils.toStringValue, so the chain must end in a String or null.
            this.fieldValue = (String) ReflectionUtil.getFieldChain(environment.getInvokedObject(), fieldKeys);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[3] + fieldValue);
			}
        } catch (Exception e) {
            logger.warn(strings[2], e);
        }
    }

	public String getServiceName() {
        return invokedValue;
    }

    public String getOperationName() {
        return fieldValue;
    }

    public String getTransportUrl() {
        return paramValue;
    }

    /**
     * Always null; this context adds no detail suffix.
     */
    public String getDetailSuffix() {
        return null;
    }

	private static char[] encode(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x52);
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] = (char) (chars[i] ^ sKey[i % 5]);
		}
		return new String(chars).intern();
	}

	private static final int[] sKey = {
		0x6F, 0x54, 0x0C, 0x4C, 0x52
	};

}
