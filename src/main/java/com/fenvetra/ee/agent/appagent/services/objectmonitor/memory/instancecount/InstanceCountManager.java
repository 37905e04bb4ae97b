package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceCountThreshold;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Responsible for creating/managing the bindings that collect instance counts.
 */
public class InstanceCountManager
{
	private final static Logger logger;
	private final static String[] messages;
	private ConcurrentMap<String, MonitoredClassEntry>    entries;
	private static InstrumentationContext                 instrumentation;

	/*
	 * Static constructor.
	 */
	static
	{
		logger = Logger.getLogger(decode(decodeChars("")));
		messages = new String[] 
				{
					decode(decodeChars("")),
					decode(decodeChars("")),
					decode(decodeChars("")),
					decode(decodeChars("")),
					decode(decodeChars(""))
				};
	}
	
	/*
	 * Instance constructor.
	 */
	public InstanceCountManager(InstrumentationContext instrumentation)
	{
		// Initialize state.
		entries = new ConcurrentHashMap<String, MonitoredClassEntry>();
		InstanceCountManager.instrumentation = instrumentation;
		
		InterceptorClassRegistry.register(
				InstanceCountInterceptor.class.getName(),
				new InstanceCountInterceptor());
	}
	
	private MonitoredClassEntry getOrCreateEntry(String className)
	{	// Get existing entry.
		MonitoredClassEntry entry = entries.get(className);
		
		// Entry not in existence?
		if (null == entry)
		{	// Create matching rules.
			MethodMatchRule  methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, messages[2]));
			ClassMatchRule   classRule  = new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className));
			
			// Create its binding.
			InterceptorBinding binding = new InterceptorBinding(methodRule, InstanceCountInterceptor.class);
			
			// Attach threshold (if any) to the binding
			Long threshold = ThresholdConfig.getThreshold(className);
			binding.setConfig(new InstanceCountThreshold(threshold));
			
			// Create the entry container.
			entry = new MonitoredClassEntry(this, classRule, binding, null);
			entries.put(className, entry);
		}
		
		return entry;
	}
		
	/**
	 * Starts class monitoring for the given names.
	 * @param classNames the names of the classes to monitor.
	 */
	public void startMonitoring(Set<String> classNames)
	{
		boolean traceMode = AgentFlags.traceMode;
		
		// Create sets to track the bindings we must create.
		Set<InterceptorBinding> bindings    = new HashSet<InterceptorBinding>(classNames.size());
		Set<ClassMatchRule>     classRules  = new HashSet<ClassMatchRule>(classNames.size());
		
		// Gather/create the needed structures.
		for (String className : classNames)
		{	// Create/get the entry container.
			MonitoredClassEntry entry = getOrCreateEntry(className);
			
			bindings.add(entry.getBinding());
			classRules.add(entry.getClassRule());
			
			if (traceMode)
				break;
		}
		
		try
		{	// Register them all and retransform them.
			instrumentation.getClassRules().addClassRules(classRules);
			instrumentation.getInterceptorRegistry().addBindings(bindings);
			instrumentation.retransform(classNames.toArray(new String[classNames.size()]));
			logger.info(messages[4]);
			logger.info(messages[3] + classNames + "");
		}
		catch (Exception e)
		{
			logger.warn(messages[1] + classNames + "", e);
		}
	}
	
	/**
	 * Stops class monitoring for the given names.
	 * @param classNames the names of the classes to stop monitoring.
	 */
	public void stopMonitoring(Set<String> classNames)
	{
		boolean            traceMode = AgentFlags.traceMode;
		Set<InterceptorBinding> bindings;
		
		// Initialize the bindings size we expect to reduce by.
		bindings = new HashSet<InterceptorBinding>(classNames.size());
		for(String className : classNames)
		{
			InterceptorBinding binding = null;
			// Create the matching rule.
			MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, messages[2]));

			// Create its binding.
			binding = new InterceptorBinding(methodRule, InstanceCountInterceptor.class);
		
			// Add the binding to the removal set.
			bindings.add(binding);
			
			if (traceMode)
				break;
		}
		
		try
		{	// Remove them all and retransform the classes.
			instrumentation.getInterceptorRegistry().removeBindings(bindings);
			instrumentation.retransform(classNames.toArray(new String[classNames.size()]));
			logger.info(messages[0]);
			logger.info(messages[3] + classNames + "");
		}
		catch (Exception e)
		{
			logger.warn(messages[1] + classNames + "", e);
		}
	}
	
	/*
	 * Fast and loose string decoding.
	 */
	private static char[] decodeChars(String c)
	{	// Initialize the value.
		char[] value = c.toCharArray();
		
		// Short values get an extra xor.
		if (value.length == 1)
			value[0] ^= 47;
		
		return value;
	}
	
	/*
	 * Simple index based fast and loose string decoder.
	 */
	private static String decode(char[] value)
	{	// Transform every character.
		for (int i = 0, n = value.length; i < n; i++)
		{	// Transform the character.
			char c = value[i];
			switch (i % 5)
			{ // Index based xor.
				case 3:
					c ^= 57;						
					break;
					
				case 1:
					c ^= 35;						
					break;
					
				case 4:
					c ^= 47;						
					break;
					
				case 0:
					c ^= 89;						
					break;
					
				case 2:
					c ^= 39;
					break;
			}
			
			// Update.
			value[i] = c;
		}
		
		return new String(value).intern();
	}
}
