/*
 * Sets up bytecode instrumentation for web service calls. The constructor opens an
 * InstrumentationSession, registers the servlet call type with the SnapshotManager, binds
 * JBossWsInterceptor in the boot class registry, and flips AgentFlags.toggle when the
 * instrumentation count is nonzero. installInterceptors then adds two bindings inside one
 * begin/commit session: WebServiceTrackingInterceptor on METHOD_NAME of CLASS_NAME, and
 * JBossWsInterceptor on the same method name through a ClassMatchRule3 on BASE_CLASS_NAME.
 * Afterwards, when toggle is set, the count is incremented, whether or not the commit succeeded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * This class configures the instrumentation needed for Web service calls.
 */

public class WebServiceInstrumentation {
	public static final String CLASS_NAME = decodeString(decodeChars(""));
	public static final String METHOD_NAME = decodeString(decodeChars(""));
	public static final String BASE_CLASS_NAME = decodeString(decodeChars(""));
	
	public static final String SERVLET_CALL_TYPE = decodeString(decodeChars(""));
	
	/**
	 * Index 0 is appended to the failure log message, and index 1 is passed as the third argument
	 * of registerCallType.
	 */
	private static final String[] POLICIES = new String [] {
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    };
	
	private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));		

	/**
	 * Session used by installInterceptors, created with this class's logger.
	 */
	private final InstrumentationSession bciService;
	

	public WebServiceInstrumentation(InstrumentationContext instCtx, SnapshotManager snapCtx) {
		// The count is read before any registration, so the flip depends only on its value on
		// entry.
		int counter = AgentFlags.instrumentationCount;
		this.bciService = new InstrumentationSession(logger, instCtx);
        snapCtx.registerCallType(WebServiceInstrumentation.SERVLET_CALL_TYPE, CallType.SERVLET, POLICIES[1]);
        
        //register the interceptor with the custom class registry
        InterceptorClassRegistryBoot.bindClass(JBossWsInterceptor.class.getName(), JBossWsInterceptor.class);

        // update the shared agent flags
        if (counter != 0) {
            // For example, with a count of 2 a false toggle becomes true; with a count of 0 it
            // stays unchanged.
            AgentFlags.toggle = !AgentFlags.toggle;
        }
	}
	
	
	public void installInterceptors() {
		// Snapshot taken before the session; the update below writes this value plus one, so 3
		// becomes 4.
		int counter = AgentFlags.instrumentationCount;
        
		try {
			// begin must precede addBinding, and both bindings are applied together by commit.
			bciService.begin();

			MethodMatchRule matchAll 
				= new MethodMatchRule(CLASS_NAME, new StringMatch(StringMatchType.EQUALS, METHOD_NAME));		
			final InterceptorBinding dummyServletBind 
				= new InterceptorBinding(matchAll, WebServiceTrackingInterceptor.class);
			
			bciService.addBinding(dummyServletBind);
			
			// A class-level rule on BASE_CLASS_NAME, unlike the method rule above, paired with the
			// same method name.
			ClassMatchRule3 thread  = new ClassMatchRule3(WebServiceInstrumentation.BASE_CLASS_NAME,
					new StringMatch(StringMatchType.EQUALS, WebServiceInstrumentation.METHOD_NAME));
			

			final InterceptorBinding trackedConstructorsBind
				= new InterceptorBinding(thread,	JBossWsInterceptor.class);

			bciService.addBinding(trackedConstructorsBind);			
			
			bciService.commit();
		} catch (InstrumentationException e) {			
			// Logged with this class's simple name plus the suffix and not rethrown, so callers
			// see no failure.
			e.log(logger, this.getClass().getSimpleName() + POLICIES[0]);
		}

		// update the shared agent flags
		if (AgentFlags.toggle) {
			counter++;
			AgentFlags.instrumentationCount = counter;
		}
	}


    private static char[] decodeChars(String data) {
        char[] temp = data.toCharArray();
        if (temp.length == 1) {
            // The single-character mask here is 0x5b; longer strings skip this step.
            temp[0] = (char) (temp[0] ^ 0x5b);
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
     * Keys for positions 0 to 3; position 4 gets 91.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 49;
            case 1:
                return 40;
            case 2:
                return 9;
            case 3:
                return 10;
            default:
                return 91;
        }
    }

}
