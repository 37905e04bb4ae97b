package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWsInterceptor extends WebServiceEntryPoint {
    private static final int interceptorId;
	private static final String name;
	private static final String description;
    private static SpringWsRule interceptorInstance;

    static {
        description =
				decodeString("".toCharArray());

        name =
				decodeString("".toCharArray());

    	interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();
        interceptorInstance = new SpringWsRule();
    }


    @Override
    public int getInterceptorId() {
    	return interceptorId;
    }

    @Override
    protected InstrumentationRule createRule() {
    	return interceptorInstance;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

private static String decodeString(char[] chars) {
	for(int i = 0, length = chars.length; i < length; i++) {
		chars[i] ^= "\u0002$A\u001a\u0011".charAt(i % 5);
	}
	return new String(chars).intern();
}
}
