/*
 * Class filter that rejects any class whose name starts with an excluded prefix and accepts all
 * others. matches applies the same test to the class name taken from a BciClassContext. The prefix
 * set holds the one constant added by the constructor. All instances compare equal and share one
 * hash code, so collections treat them as a single filter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

class ExcludedClassFilter extends AbstractClassFilter
{
	private final Set<String> excludedPrefixes = new HashSet<String>();
	
	final TransactionMonitorService4 owner;
	
	private static final String strings =
			decodeXorString("");
	
	ExcludedClassFilter(TransactionMonitorService4 tloader)
	{
		owner = tloader;
		excludedPrefixes.add(ExcludedClassFilter.strings);
	}

	/**
	 * {@inheritDoc} 
	 */
	public boolean matches(BciClassContext context)
	{
		return this.acceptsName(context.getClassName());
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public boolean acceptsName(String name)
	{
		int guard = AgentFlags.iterationGuard;
		
        // Returns false on the first matching prefix. When AgentFlags.iterationGuard is nonzero,
        // the loop stops after checking one prefix and the name is accepted.
        for (String excludedPrefix : excludedPrefixes)
        {
        	if (name.startsWith(excludedPrefix))
        	{
        		return false;
        	}
        	
        	if (guard != 0)
        	{
        		break;
        	}
        }
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return ExcludedClassFilter.class.hashCode();
	}
	
	@Override
	public boolean equals(Object other)
	{
		return other != null && other instanceof ExcludedClassFilter;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void preloadDescriptorClass() throws ClassNotFoundException
	{
		Class.forName(BciClassContext.class.getName());
	}
	
	// Decodes an XOR-obfuscated string constant.
	private static String decodeXorString(String s)
	{
		char[] ca = s.toCharArray();
		
		for (int i = 0, length = ca.length; i < length; i++)
		{
			ca[i] = (char) (ca[i] ^ (
			(i % 5 == 0) ? 40 :
			(i % 5 == 1) ? 13 :
			(i % 5 == 2) ? 17 :
			(i % 5 == 3) ? 7 : 2));
		}
		
		return new String(ca).intern();
	}

}
