/*
 * Entry interceptor for one web-service stack. Its static block decodes the name and description
 * by XORing each character with a key that cycles through five values. It takes its id from an
 * enum constant's position and creates one pointcut set shared by every instance. Begin and end
 * callbacks reach WebServiceEntryPoint only while TransactionMonitorService3 reports itself
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

public class JBossWsInterceptor extends WebServiceEntryPoint
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    private static JBossWsPointcutSet pointcutSet;
    
    static {
    	// Name and description are XOR-obfuscated literals
    	char[] tmpChars = "".toCharArray();
    	int max = tmpChars.length;
    	int i =0;
    	char key = 0;
    	// The key index is i % 5, so positions 0 to 4 use '3', 'b', '\t', 'l', '['; position 6,
    	// for example, wraps to 1 and uses 'b'.
    	for(; max>i; i++) {
    		switch(i % 5) {
    			case 0:
    				key = '3';
    				break;
    			case 1:
    				key = 'b';
    				break;
    			case 2:
    				key = '\t';
    				break;
    			case 3:
    				key = 'l';
    				break;
    			default:
    				key = '[';
    				break;
    		}
    		tmpChars[i] = ((char) (tmpChars[i] ^ key ));
    	}
    	
    	name = new String(tmpChars).intern();

    	// The description goes through the same five-value key, starting again at position 0.
    	tmpChars = "".toCharArray();
    	max = tmpChars.length;
    	i =0;
    	key = 0;
    	for(; max>i; i++) {
    		switch(i % 5) {
    			case 0:
    				key = '3';
    				break;
    			case 1:
    				key = 'b';
    				break;
    			case 2:
    				key = '\t';
    				break;
    			case 3:
    				key = 'l';
    				break;
    			default:
    				key = '[';
    				break;
    		}
    		tmpChars[i] = ((char) (tmpChars[i] ^ key ));
    	}
    	description = new String(tmpChars).intern();
    	// The id is the constant's ordinal, so inserting or reordering constants ahead of it
    	// changes the value.
    	interceptorId = FastInterceptorClassRegistry.Id.JBossWSServiceInterceptor.ordinal();
        pointcutSet = new JBossWsPointcutSet();
    }
    
    @Override
    public Object onMethodBeginTracked(Object executionData, String sourceTypeName,
                                       String method, Object[] target, int currentObjectIndex) {

            // The enabled state is read separately on each callback, so it can change between a
            // begin and its matching end. A disabled begin returns null without calling the
            // superclass.
            if (!TransactionMonitorService3.getInstance().isEnabled()) {
                return null;
            }
            return super.onMethodBeginTracked(executionData, sourceTypeName, method, target, currentObjectIndex);
        }

 	@Override
    public void onMethodEndTracked(Object executionData, Object returnValue, String sourceTypeName,
                                String method, Object[] target, Throwable thrown, Object threadState,
                                int currentObjectIndex) {
       if(!TransactionMonitorService3.getInstance().isEnabled())
           return;
      // Reached only while the service is enabled; otherwise the superclass end handling is
      // skipped entirely.
      super.onMethodEndTracked(executionData, returnValue, sourceTypeName, method, target, thrown, threadState, currentObjectIndex);
    }
    
    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    @Override
    protected InstrumentationRule createRule()
    {
        // Every call returns the same static instance built during class initialization.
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
