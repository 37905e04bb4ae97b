/*
 * Binds WebServiceTrackingInterceptor to a single method, given by the targetClass and
 * targetMethod constants, through an InstrumentationSession. The constructor creates the session
 * over the supplied context and registers the interceptor class by name with the boot registry.
 * start then opens the session, adds the one binding built by registerInterceptor and commits, so
 * start must come after construction. Instrumentation failures are logged with the class's simple
 * name plus a suffix and are not propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Installs the web service entry interceptor.
 */
public class WebServiceMonitor
{
	private final InstrumentationSession instrumentationService;
	private static final Logger logger = Logger.getLogger(decode(""));
	private static final String errorSuffix = decode("");
	
	public static final String targetClass = decode("");
	public static final String targetMethod = decode("");
	
	public WebServiceMonitor(InstrumentationContext instrumentationContext2, SnapshotManager es)
	{
		int flagCounter = AgentFlags.counter;
		this.instrumentationService = new InstrumentationSession(logger, instrumentationContext2);
		
		// Register the interceptor class with the boot registry
		InterceptorClassRegistryBoot.bindClass(WebServiceTrackingInterceptor.class
				.getName(), WebServiceTrackingInterceptor.class);
		if (flagCounter != 0)
		{
			AgentFlags.toggle = !AgentFlags.toggle;
		}
	}
	
	/**
	 * Install all the registered BCI interceptors.
	 */
	public void start()
	{
		int flagCounter = AgentFlags.counter;
		try
		{
			// begin must come before addBinding and commit; if any of the three throws
			// InstrumentationException, the later steps are skipped and the error is only logged.
			instrumentationService.begin();

			registerInterceptor();

			instrumentationService.commit();
		}
		catch (InstrumentationException e)
		{
			e.log(logger, getClass().getSimpleName() + errorSuffix);
		}
		if (AgentFlags.toggle)
		{
			flagCounter++;
			AgentFlags.counter = flagCounter;
		}
	}

	private void registerInterceptor()
	{
		// The method name must match exactly (StringMatchType.EQUALS), within the class named by
		// targetClass.
		MethodMatchRule methodMatch = new MethodMatchRule(targetClass, new StringMatch(StringMatchType.EQUALS, targetMethod));
		InterceptorBinding executionInterceptor =
			new InterceptorBinding(methodMatch, WebServiceTrackingInterceptor.class);
		// Register the entry interceptor
		instrumentationService.addBinding(executionInterceptor);

	}

	// Decodes an obfuscated string constant.
	private static String decode(String str)
	{
		// A one-character string gets an extra XOR before the five-key cycle, which picks a key by
		// index modulo 5; the result is interned.
		char cArr[] = str.toCharArray();
		if (cArr.length == 1)
		{
			cArr[0] ^= 0x44;
		}
		
		for (int i = 0; i < cArr.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 24;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 68;
					break;
			}
			cArr[i] ^= key;
		}
		String s = new String(cArr);
		return s.intern();
	}

}
