/*
 * Web-service entry interceptor. It fills its name and description by XORing literal characters
 * with a repeating five-value key, takes its id from an enum ordinal and hands out one shared
 * pointcut set. It overrides no tracking callbacks, so begin and end handling come unchanged from
 * WebServiceEntryPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class JaxWsInterceptor extends WebServiceEntryPoint
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    
    private static JaxWsPointcutSet pointcutSet;
    
    static {
    	// Name and description are XOR-obfuscated literals
    	char[] tmpChars = "".toCharArray();
    	int max = tmpChars.length;
    	int i =0;
    	char key = 0;
    	for(; max>i; i++) {
    		// The key cycles by i % 5 through 'y', '(', '!', ')' and 23; index 9 gives 9 % 5 = 4
    		// and key 23.
    		switch(i % 5) {
    			case 0:
    				key = 'y';
    				break;
    			case 1:
    				key = '(';
    				break;
    			case 2:
    				key = '!';
    				break;
    			case 3:
    				key = ')';
    				break;
    			default:
    				key = 23;
    				break;
    		}
    		tmpChars[i] = ((char) (tmpChars[i] ^ key ));
    	}
    	
    	name = new String(tmpChars).intern();
    	
        tmpChars = "".toCharArray();
    	max = tmpChars.length;
    	i = 0;
    	key = 0;
    	for(; max>i; i++) {
    		switch(i % 5) {
    			case 0:
    				key = 'y';
    				break;
    			case 1:
    				key = '(';
    				break;
    			case 2:
    				key = '!';
    				break;
    			case 3:
    				key = ')';
    				break;
    			default:
    				key = 23;
    				break;
    		}
    		tmpChars[i] = ((char) (tmpChars[i] ^ key ));
    	}
    	description = new String(tmpChars).intern();
        // The id is the enum constant's ordinal, so reordering that enum changes it.
        interceptorId = FastInterceptorClassRegistry.Id.JAXWSRIServiceInterceptor.ordinal();
        pointcutSet = new JaxWsPointcutSet();
    }
    
    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    @Override
    protected InstrumentationRule createRule()
    {
        // Returns the single static instance created in the static block, not a new rule per call.
        return pointcutSet;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
