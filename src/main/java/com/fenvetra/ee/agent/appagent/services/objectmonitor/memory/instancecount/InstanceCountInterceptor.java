package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;

/**
 * Interceptor for instance creation.  It records each intercepted instance
 * with the object monitor's instance tracker.
 */
public class InstanceCountInterceptor extends AbstractMemoryInterceptor
{
	private final static int interceptorId;
	private final static String targetMethodName;
	private final static String description;
	private final static String name;

	/**
	 * Returns the name of this interceptor.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the textual description of this interceptor.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * When called at runtime while instance counting is enabled, records the
	 * instance with the instance tracker and, if the intercepted method is the
	 * target method, calls onTargetMethod().
	 */
	@Override
	protected Object intercept(Object instName, String clazz, String method, Object[] params, int indexInstanceCounterFactoryInstance)
	{
		if (!InstanceCountSupport.disabled && ObjectMonitorConfig.isEnabled())
		{
			ObjectMonitorService.getMonitorController().getInstanceTracker().
						record(instName, indexInstanceCounterFactoryInstance);
			if (targetMethodName.equals(method))
				onTargetMethod();
			return null;
		}
		return null;
	}

	/**
	 * Returns the id of this interceptor.
	 */
	public int getInterceptorId()
	{
		return interceptorId;
	}

	static
	{
		// Decode the names.
		targetMethodName  = decode("".toCharArray());
		description       = decode("".toCharArray());
		name              = decode("".toCharArray());
		interceptorId     = FastInterceptorClassRegistry.Id.ClassInstanceCreationInterceptor.ordinal();
	}

	/*
	 * Simple index based xor string decoder.
	 */
	private static String decode(char[] value)
	{	// Transform every character.
		for (int i = 0, n = value.length; i < n; i++)
		{	// Transform the character.
			char c = value[i];
			switch (i % 5)
			{ // Index based xor.
				case 0:
					c ^= 86;
					break;
					
				case 1:
					c ^= 70;
					break;
					
				case 2:
					c ^= 39;
					break;
					
				case 3:
					c ^= 99;
					break;
					
				default:
					c ^= 114;
					break;
			}
			
			// Update.
			value[i] = c;
		}
		
		return new String(value).intern();
	}
}
