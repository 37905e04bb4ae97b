/*
 * Registers two custom interceptors and installs their bindings. The constructor creates an
 * InstrumentationSession and binds WebMethodsEndpointInterceptor and
 * Oc4jHttpCorrelationInterceptor in the boot class registry under their class names, then
 * increments AgentFlags.registrarCount when AgentFlags.toggle is set. installInterceptors adds a
 * method-match binding for each interceptor (servletMethodName on servletClassName, and
 * servletMatchValue on registrarName) and commits both together. An InstrumentationException is
 * logged and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * This class registers custom interceptors prior to installation.
 */

public class WebServiceInterceptorRegistrar {
    private static final String errorSuffix = decodeString(decodeChars(""));

    private static final String servletMethodName = decodeString(decodeChars(""));            
    private static final String servletMatchValue = decodeString(decodeChars(""));
    private static final String servletClassName = decodeString(decodeChars(""));

    /**
     * Public, and used here as the class name in the second match rule.
     */
    public static final String registrarName = decodeString(decodeChars(""));

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    
	
	private final InstrumentationSession bciService;
	
	
	public WebServiceInterceptorRegistrar(InstrumentationContext instCtx) {
		// Read before registration; the increment writes this value plus one, so 0 becomes 1.
		int counter = AgentFlags.registrarCount;
		this.bciService = new InstrumentationSession(logger, instCtx);
        
        //register the interceptor with the custom class registry
        InterceptorClassRegistryBoot.bindClass(WebMethodsEndpointInterceptor.class.getName(), WebMethodsEndpointInterceptor.class);        
        
        InterceptorClassRegistryBoot.bindClass(Oc4jHttpCorrelationInterceptor.class.getName(), Oc4jHttpCorrelationInterceptor.class);

        // update the shared agent flags
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.registrarCount = counter;
        }

	}
	
	
	public void installInterceptors() {
        
		try {
			// Both bindings go through one begin/commit pair; if begin or either addBinding
			// throws, commit is skipped.
			bciService.begin();

			MethodMatchRule matchAll 
				= new MethodMatchRule(servletClassName, 
				        new StringMatch(StringMatchType.EQUALS, servletMethodName));		
			final InterceptorBinding dummyServletBind = new InterceptorBinding(matchAll, WebMethodsEndpointInterceptor.class);	
			
			bciService.addBinding(dummyServletBind);			
			
			// Reuses the local variable for the second rule; the first binding already holds its
			// own rule object.
			matchAll 
			    = new MethodMatchRule(registrarName, new StringMatch(StringMatchType.EQUALS, servletMatchValue));		
			

			final InterceptorBinding dummyServletBind2 = new InterceptorBinding(matchAll, Oc4jHttpCorrelationInterceptor.class);			
			
			bciService.addBinding(dummyServletBind2);			
			
			
			bciService.commit();
		} catch (InstrumentationException e) {			
			// Logged with this class's simple name and errorSuffix, then swallowed.
			e.log(logger, this.getClass().getSimpleName() + errorSuffix);
		}	        
	}


    private static char[] decodeChars(String data) {
        char[] temp = data.toCharArray();
        if (temp.length == 1) {
            // The single-character mask here is 0x2b.
            temp[0] = (char) (temp[0] ^ 0x2b);
        }
        return temp;
    }

    private static String decodeString(char[] data) {
        for (int i = 0, l = data.length; i < l; i ++) {
            data[i] = (char) (data[i] ^ keyAt(i % 5));
        }
        return new String(data).intern();
    }

    /**
     * Keys for positions 0 to 3; position 4 gets 43.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 60;
            case 1:
                return 47;
            case 2:
                return 23;
            case 3:
                return 23;
            default:
                return 43;
        }
    }
}
