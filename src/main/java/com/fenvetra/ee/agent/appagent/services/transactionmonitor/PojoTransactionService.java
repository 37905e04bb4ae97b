/*
 * Turns POJO data-gatherer configs into class interception rules handled by
 * TransactionMonitorInterceptor2. The constructor creates an InstrumentationSession and stores the
 * context's interceptor registry in a static field. As a result, getBciEntryById works only after
 * an instance exists and reflects the last instance built. instrumentConfigs adds one rule per
 * config inside a single begin/commit session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import org.apache.log4j.Logger;

import java.util.Collection;

public class PojoTransactionService
{
	private static final String logSuffix = decodeString(toXorChars(""));
	private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
	private final InstrumentationSession transformEngine;
	/**
	 * Static and overwritten by each constructor call, so it is shared by all instances; it is
	 * null until the first one is built.
	 */
	private static InterceptorRegistry ruleRegistry;

	public PojoTransactionService(InstrumentationContext instrumentationContext)
	{
		boolean idFlag = AgentFlags.idFlag;
		this.transformEngine = new InstrumentationSession(log,
				instrumentationContext);
		ruleRegistry = instrumentationContext.getInterceptorRegistry();
		// Binds the interceptor instance whose class name the rules in instrumentConfigs refer to.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitorInterceptor2());
		// When toggleState is set, idFlag is flipped from the value read at entry, and
		// instrumentConfigs later reads that flag.
		if (AgentFlags.toggleState)
		{
			AgentFlags.idFlag = !idFlag;
		}
	}

	public void instrumentConfigs(Collection<POJODataGathererConfig> configs)
	{
		boolean genFlag = AgentFlags.idFlag;
		try
		{
			transformEngine.begin();
			// Each config gets its own ExitPointRegistration as rule config; when genFlag is set,
			// only the first config is added.
			for (POJODataGathererConfig cfg : configs)
			{
				ExitPointRegistration exitPointRegistrar = new ExitPointRegistration(
						cfg);
				ClassInterceptionRule cir = ClassInterceptionRule
						.create(cfg
								.getDefinition(),
								TransactionMonitorInterceptor2.class
								.getName());
				cir.setConfig(exitPointRegistrar);
				transformEngine.addBinding(cir);
				if (genFlag)
				{
					break;
				}
			}
			// Skipped if begin or addBinding throws. The exception is then logged under the class
			// name plus suffix and is not rethrown.
			transformEngine.commit();
		}
		catch (InstrumentationException ex)
		{
			ex.log(log,getClass().getSimpleName()+logSuffix);
		}
	}

	/**
	 * Returns null before any service has been constructed; otherwise looks up the id in the
	 * stored registry.
	 */
	public static InstrumentationEntry getBciEntryById(int id) {
		if (ruleRegistry == null) {
			return null;
		}
		return ruleRegistry.getInterceptor(id);
	}	
	private static char[] toXorChars(String data)
	{
		char[] chars = data.toCharArray();
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 0x23);
		}
		return chars;
	}

	private static String decodeString(char[] chars)
	{
		for (int i = 0, x = chars.length; i < x; i++)
		{
			char c = chars[i];
			int decodeNum = 0;
			switch(i%5) {
			case 0: decodeNum = 0xB; break;
			case 1: decodeNum = 0x74; break;
			case 2: decodeNum = 0x2F; break;
			case 3: decodeNum = 0x1E; break;
			default: decodeNum = 0x23;
			}
			chars[i] = (char)(c ^ decodeNum);
		}
		return new String(chars).intern();
	}
	
}
