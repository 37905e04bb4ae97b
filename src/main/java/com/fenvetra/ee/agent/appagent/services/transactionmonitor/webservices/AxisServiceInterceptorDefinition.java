/*
 * Supplies a web service entry point definition with a fixed interceptor id, plus a name and
 * description built once when the class loads. It also holds one shared instrumentation rule, so
 * every instance returns the same static values and keeps no state of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class AxisServiceInterceptorDefinition extends WebServiceEntryPoint {

    private static final String name = decode("".toCharArray());
    private static final String description = decode("".toCharArray());
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisServiceInterceptor.ordinal();

    /**
     * Built once at class load and shared by every instance; createRule returns this same object
     * on each call instead of building a new one.
     */
    private static ServiceInterceptorRule rule = new ServiceInterceptorRule();

    /**
     * Default Constructor
     */
    public AxisServiceInterceptorDefinition() {
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InstrumentationRule createRule() {
        return rule;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

	private static String decode(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] = (char) (chars[i] ^ sKey[i % 5]);
		}
		return new String(chars).intern();
	}

	private static final int[] sKey = {
		0x3F, 0x77, 0x78, 0x35, 0x34
	};

}
