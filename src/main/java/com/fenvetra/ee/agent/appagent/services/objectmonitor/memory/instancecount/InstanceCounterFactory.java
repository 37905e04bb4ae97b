package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Simple factory.
 *
 */
class InstanceCounterFactory
{
	/** How the live instances of the counted classes can be counted in this JVM. */
	enum InstanceCountingMechanism
	{
		NONE, JMAP_HISTO
	}

	private final static String[] messages;
	
	static
	{
		messages = new String[] 
				{
					decode("".toCharArray()),
					decode("".toCharArray())
				};
	}
	
	/**
	 * Make an instance counter to use.
	 *
	 * @return An instance counter, or null if no mechanism is available
	 */
	static InstanceCounter create(AgentLogger logger, CommonServices commonServices)
	{
		// Now determine which mechanism to use.
		InstanceCounterFactory.InstanceCountingMechanism mechanism = detectMechanism();
		JmapHistogramCounter      ic = null;
		
		// Choose our mechanism.
		if (mechanism == InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO)
			ic = new JmapHistogramCounter();
		else
		{	// Log and report the message.
			String message = messages[1];
			logger.info(message);
			InstanceCountSupport.reportUnavailable(commonServices, message);
		}

		return ic;
	}
	
	/*
	 * Determine which mechanism to use when collecting instance counts.  If
	 * the probe class can be loaded, the jmap histogram mechanism is used.
	 *
	 * @return the mechanism to use
	 */
	private static InstanceCounterFactory.InstanceCountingMechanism detectMechanism()
	{	// Initialize variable.
		InstanceCounterFactory.InstanceCountingMechanism mechanism = InstanceCounterFactory.InstanceCountingMechanism.NONE;
		Class probeClass;
		
		// Try to load the probe class using the system classloader.
		probeClass = null;
		try
		{	// Just see if it loaded.
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			probeClass = loader.loadClass(messages[0]);
		}
		catch (ClassNotFoundException cnfe)
		{	// We don't care about the exception.
		}
		
		// If we have found it, we can use jmap for instance counts.
		if (probeClass != null)
			mechanism = InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO;
		
		// Return what we found.
		return mechanism;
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
					c ^= 70;
					break;
					
				case 1:
					c ^= 118;
					break;
					
				case 2:
					c ^= 8;
					break;
					
				case 3:
					c ^= 52;
					break;
					
				default:
					c ^= 16;
					break;
			}
			
			// Update.
			value[i] = c;
		}
		
		return new String(value).intern();
	}
}
