/*
 * Sets up SQS-related instrumentation for the transaction monitor. registerInterceptors binds two
 * interceptor instances with the fast registry and binds the entry-point interceptor with the
 * class registry. The constructor wraps a static rule set and logger, shared by every instance, in
 * a TransactionMonitorDelegate, and start() registers that delegate. The static initializer first
 * decodes the class and method name constants, then builds the rule set from them. As a result,
 * the bindings in buildRuleSet are fixed once per class load and never change afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InterceptorRegistrar
{
	/**
	 * Each registrar owns its own delegate, but all delegates wrap the same static logger and
	 * ruleSet, so registering two registrars registers the same bindings twice.
	 */
	private final TransactionMonitorDelegate engine;
	
	private static final Logger logger;
	
	private static final TransactionDefinition ruleSet;
	
	/**
	 * Only builds the delegate; nothing reaches the engine until start() calls register().
	 */
	public InterceptorRegistrar(InstrumentationContext instrumentationContext)
	{
		engine = new TransactionMonitorDelegate(logger, instrumentationContext, ruleSet);		
	}

	public void registerInterceptors()
	{
		// The two exit-side interceptors are handed over as ready-made instances, whereas the
		// entry-point interceptor below is bound as a class under its fully qualified name.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SQSMessageAttributeInterceptor());
		
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SqsExitPointInterceptor());
		
		Class entryPoint = SqsEntryPointInterceptor.class;
		InterceptorClassRegistryBoot.bindClass(entryPoint.getName(), entryPoint);
	}	

	public void start()
	{
		engine.register();
	}
	
	/**
	 * Produces four bindings, all matched against the same host class name. One routes to
	 * SqsExitPointInterceptor, two route to SqsSendMessageBatchExitInterceptor and one routes to
	 * SQSMessageAttributeInterceptor. The resulting definition is labelled with registryName.
	 */
	private static TransactionDefinition buildRuleSet()
	{
		
		Set bindings = new HashSet();
		MethodMatchRule matchRule = null;
		
		MethodSignature sig = new MethodSignature(ruleClassName, exitClassName, new String[] {entryMethodName});
		matchRule = new MethodMatchRule(hostClassName, sig);
		InterceptorBinding ib = new InterceptorBinding(matchRule, SqsExitPointInterceptor.class);
        bindings.add(ib);
        
        // This signature and the next share class and method names but differ in their parameter
        // arrays, so two overloads both route to the batch exit interceptor.
        sig = new MethodSignature(entryClassName, hookClassName, new String[] {exitMethodName});
		matchRule = new MethodMatchRule(hostClassName, sig);
		ib = new InterceptorBinding(matchRule, SqsSendMessageBatchExitInterceptor.class);
        bindings.add(ib);
        
        // The third argument lists parameter type names, here java.lang.String and java.util.List.
        sig = new MethodSignature(entryClassName, hookClassName, new String[] {String.class.getName(), List.class.getName()});
		matchRule = new MethodMatchRule(hostClassName, sig);
		ib = new InterceptorBinding(matchRule, SqsSendMessageBatchExitInterceptor.class);
        bindings.add(ib);
        
        sig = new MethodSignature(listClassName, listMethodName, new String[] {listParamName});
		matchRule = new MethodMatchRule(hostClassName, sig);
		ib = new InterceptorBinding(matchRule, SQSMessageAttributeInterceptor.class);
        bindings.add(ib);
		
        return new TransactionDefinition(registryName, bindings);
		
	}
	
	/**
	 * XORs the only character with 0x3f when the input is exactly one character long; empty and
	 * longer inputs pass through unchanged. A one-character input is then also XORed with 0x0b at
	 * index 0 in decryptString, a net XOR of 0x34.
	 */
	private static char[] decryptMe(final String string_to_decrypt)
	{
		char[] string_array = string_to_decrypt.toCharArray();
		
		if (string_array.length == 1)
		{
			string_array[0] = (char)(string_array[0] ^ 0x3f);
		}
		
		return string_array;
	}
	
	private static final String registryName;
	private static final String hookClassName;
	private static final String ruleClassName;
	private static final String entryClassName;
	private static final String exitClassName;
	private static final String hostClassName;
	private static final String entryMethodName;
	private static final String exitMethodName;
	private static final String listClassName;
	private static final String listMethodName;
	private static final String listParamName;
	
	// XOR-decodes an obfuscated string constant.
    private static String decryptString(char[] string_array)
	{
	    // The key cycles by position modulo 5 through 0x0b, 0x2d, 0x0e, 0x61 and 0x3f, so index 7
	    // uses 7 % 5 = 2, key 0x0e. The array is changed in place, and the interned result lets
	    // equal names share one String instance.
	    int len = string_array.length;
	    for (int index = 0; index < len; index++)
		{
			char c = string_array[index];
			switch (index % 5)
			{
				case 0: c ^= 0x0b;
				break;
				case 1: c ^= 0x2d;
				break;
				case 2: c ^= 0x0e;
				break;
				case 3: c ^= 0x61;
				break;
				default: c ^= 0x3f;
			}
			string_array[index] = c;
		}
		    	
		String endString = new String(string_array);
		return endString.intern();
	}
    
    /**
     * Each final field is assigned exactly once here, and an exception in this block would surface
     * as ExceptionInInitializerError, leaving the class unusable.
     */
    static
    {
    	String string_to_decrypt = "";
    	registryName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	entryClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	ruleClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	hostClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	hookClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	listMethodName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	listParamName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	exitClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	entryMethodName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	exitMethodName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	listClassName = decryptString(decryptMe(string_to_decrypt));
    	// The rule set needs the decoded names above, so it is built last.
    	logger = Logger.getLogger(decryptString(decryptMe("")));
    	ruleSet = buildRuleSet();
    }
}
