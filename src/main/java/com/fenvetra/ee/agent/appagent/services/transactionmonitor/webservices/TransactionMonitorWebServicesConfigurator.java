/*
 * Registers web service interceptors on an instrumentation session. The constructor binds four
 * interceptor classes by name and creates a session. configure begins it, adds the exit bindings
 * and then the entry bindings, and commits. Rules match a method either by name and one or more
 * parameter signatures, or by exact string equality on a field. configure uses the separate
 * session field, not the session this object inherits, and if a step fails the error is logged and
 * nothing is committed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the web service interceptors with an instrumentation session.
 */
public class TransactionMonitorWebServicesConfigurator extends InstrumentationSession {


    private static final Logger logger = Logger.getLogger(decode(encode("")));

    /**
     * This must stay above entrySignature, which reads strings[4]. Static fields initialize in
     * textual order, so moving this array below it would pass null.
     */
    private static final String[] strings = new String[] {
			decode(encode("")),
            decode(encode("")),
            decode(encode("")),
			decode(encode("")),
			decode(encode(""))
    };

    public static final String entryMethod = decode(encode(""));
    public static final String headerMethodName = decode(encode(""));
    public static final String methodName2 = decode(encode(""));
    public static final String methodName = decode(encode(""));
    public static final String typeT = decode(encode(""));
    public static final String typeU = decode(encode(""));
    public static final String objectType = decode(encode(""));
    public static final String stringType = decode(encode(""));
    public static final String matchValue = decode(encode(""));
    public static final String matchField = decode(encode(""));
    public static final String exitCallKey = decode(encode(""));
    public static final String exitMethodName = decode(encode(""));
    
    /**
     * Matches a method named strings[4] that takes one stringType parameter; stringType is
     * declared above, so it is already set when this runs.
     */
    public static final MethodSignature entrySignature = new MethodSignature(strings[4], new String[]{stringType});

    protected final InstrumentationSession session;

    public TransactionMonitorWebServicesConfigurator(final Logger logger, final InstrumentationContext epc) {
        super(logger, epc);
        
    			boolean on = AgentFlags.booleanFlag;
    			InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
		        InterceptorClassRegistryBoot.bindClass(WebMethodsCorrelationInterceptor.class.getName(), WebMethodsCorrelationInterceptor.class);
		        InterceptorClassRegistryBoot.bindClass(WebMethodsHttpClientInterceptor.class.getName(), WebMethodsHttpClientInterceptor.class);
		        InterceptorClassRegistryBoot.bindClass(WebMethodsTransactionDecorator.class.getName(), WebMethodsTransactionDecorator.class);
		    session = new InstrumentationSession(logger, epc);
		    if (on) {AgentFlags.toggle = !AgentFlags.toggle;}
    }


    /**
     * Exit interceptors are added before entry interceptors. commit runs only if every addBinding
     * succeeds; otherwise the exception is logged with the simple class name plus strings[0].
     */
    public void configure() {
        try {
            session.begin();

            registerExitInterceptors(session);
            registerEntryInterceptors(session);

            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[0]);
        }
    }
    
    /**
     * Adds WebMethodsCorrelationInterceptor for the one-argument entrySignature, then
     * WebMethodsTransactionDecorator for the three-argument exitMethodName signature. The info log
     * sits between the two, so it is written even if the second addBinding fails.
     */
    private void registerEntryInterceptors(final InstrumentationSession session) {
	
		MethodMatchRule matchRule = new MethodMatchRule(entryMethod, entrySignature);
		InterceptorBinding binding = new InterceptorBinding(matchRule, WebMethodsCorrelationInterceptor.class);
		session.addBinding(binding);
		logger.info(strings[1]);
		
		matchRule = new MethodMatchRule(exitCallKey, new MethodSignature(exitMethodName,
																			  new String[]{stringType,
																						   typeT,
																						   typeU}));
		binding = new InterceptorBinding(matchRule, WebMethodsTransactionDecorator.class);
		session.addBinding(binding);
	}

	/**
	 * Builds three headerMethodName signatures that differ only in the middle parameter
	 * (strings[2], strings[3], objectType). All three go into one rule, so a method matching any
	 * of them gets WebMethodsHttpClientInterceptor; the list capacity of 3 fits exactly these.
	 */
	private void registerExitInterceptors(final InstrumentationSession session) {
		InterceptorBinding binding;
		MethodMatchRule matchRule;
		List<MethodSignature> methodSignatures = new ArrayList<MethodSignature>(3);
		MethodSignature signature0 = new MethodSignature(headerMethodName,
															  new String[]{objectType,
																		   strings[2],
																		   objectType});
		methodSignatures.add(signature0);
		MethodSignature signature1 = new MethodSignature(headerMethodName,
															  new String[]{objectType,
																		   strings[3],
																		   objectType});
		methodSignatures.add(signature1);
		MethodSignature signature2 = new MethodSignature(headerMethodName,
															  new String[]{objectType,
																		   objectType,
																		   objectType});
		methodSignatures.add(signature2);
		matchRule = new MethodMatchRule(methodName, methodSignatures);
		binding = new InterceptorBinding(matchRule, WebMethodsHttpClientInterceptor.class);
		session.addBinding(binding);
		// Unlike the signature rules, this one matches matchField by exact string equality and
		// attaches ServletInterceptor.
		matchRule = new MethodMatchRule(matchField, new StringMatch(StringMatchType.EQUALS, matchValue));
		binding = new InterceptorBinding(matchRule, ServletInterceptor.class);
		session.addBinding(binding);
         
		// A second rule on methodName attaches WebMethodsHttpClientInterceptor to methodName2 with
		// two objectType parameters, so the interceptor covers both the two- and three-argument
		// forms.
		matchRule = new MethodMatchRule(methodName, new MethodSignature(methodName2,
																			  new String[]{objectType,
																						   objectType}));
		binding = new InterceptorBinding(matchRule, WebMethodsHttpClientInterceptor.class);
		session.addBinding(binding);
	}

	/**
	 * Only a one-character string changes, by XOR with '-'; other lengths pass through as a plain
	 * char array.
	 */
	private static char[] encode(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '-');
		}
		return chars;
	}

	/**
	 * XORs char i in place with sKey[i % 5] and interns the result; at index 5 the key wraps back
	 * to sKey[0], 0x29.
	 */
	private static String decode(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] = (char) (chars[i] ^ sKey[i % 5]);
		}
		return new String(chars).intern();
	}

	private static final int[] sKey = {
		0x29, 0x11, 0x25, 0x11, 0x2D
	};

}
