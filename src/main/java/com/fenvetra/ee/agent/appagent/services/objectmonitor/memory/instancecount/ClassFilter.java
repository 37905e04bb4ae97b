/*
 * Builds and holds a class filter: a limit on instances, a limit on depth, and include and exclude
 * name sets that are compiled into regex patterns. The static block first fills the default
 * include and exclude sets from strings passed through decodeChars and then decode. Only after
 * that does it build the shared DEFAULT filter, so the sets must be filled before that step. Each
 * constructor compiles its patterns once, and the getters hand back the stored sets and patterns.
 * main is a small driver that tests the default include pattern against the decoded messages.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringSplitter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Filter for selectively guiding the instance counts.
 */
public class ClassFilter
{
	/**
	 * Both limits default to 20; the single-set constructor and the shared DEFAULT filter use
	 * them.
	 */
	private final static int DEFAULT_MAX_INSTANCES = 20;
	private final static int DEFAULT_MAX_DEPTH     = 20;
	private final int                         maxInstances;
	private final int                         maxDepth;
	private final Set<String>                 includes;
	private final Set<String>                 excludes;
	/**
	 * Both patterns are compiled once in the constructor from the sets as they are at that moment,
	 * so later changes to the sets do not reach them.
	 */
	private final Pattern                     includePattern;
	private final Pattern                     excludePattern;
	public final static Set<String>           DEFAULT_INCLUDES;
	public final static Set<String>           DEFAULT_EXCLUDES;
	public final static ClassFilter           DEFAULT;
	private final static String[]             messages;
	
	/*
	 * Static class constructor.
	 */
	static
	{
		// With a load factor of 1.0, capacity 2 holds the two includes and capacity 10 holds the
		// six excludes without a resize.
		DEFAULT_INCLUDES = new HashSet<String>(2, 1.0f);
		DEFAULT_EXCLUDES = new HashSet<String>(10, 1.0f);
		
		// Setup the includes.
		DEFAULT_INCLUDES.add(decode(decodeChars("")));
		DEFAULT_INCLUDES.add(decode(decodeChars("")));
		
		// Setup the excludes.
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		DEFAULT_EXCLUDES.add(decode(decodeChars("")));
		
		// Setup the default.
		DEFAULT = new ClassFilter(DEFAULT_MAX_INSTANCES, DEFAULT_MAX_DEPTH, DEFAULT_INCLUDES, DEFAULT_EXCLUDES);
		
		messages = new String[]
					{
						decode(decodeChars("")),
						decode(decodeChars("")),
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
	public ClassFilter(int maxInstances, int maxDepth, Set<String> includes,
			Set<String> excludes)
	{
		this.maxInstances = maxInstances;
		this.maxDepth     = maxDepth;
		this.includes     = includes;
		this.excludes     = excludes;
		
		// Compile regexes/patterns.
		includePattern = StringSplitter.buildPattern(this.includes, true);
		excludePattern = StringSplitter.buildPattern(this.excludes, false);
	}
	
	/*
	 * Instance constructor.
	 * @param includes
	 */
	public ClassFilter(Set<String> includes)
	{
		// Passes the same exclude set object that DEFAULT holds, so both filters read one shared
		// set.
		this(DEFAULT_MAX_INSTANCES, DEFAULT_MAX_DEPTH, includes, DEFAULT_EXCLUDES);
	}
	
	/**
	 * Test driver.
	 * @param args
	 */
	public static void main(String[] args)
	{
		boolean traceMode = AgentFlags.traceMode;
		Pattern pattern   = DEFAULT.getIncludePattern();
		
		// For each message, prints whether the default include pattern matches the whole string,
		// since matches() needs a full match rather than a substring.
		System.out.println(pattern.matcher(messages[1]).matches());
		System.out.println(pattern.matcher(messages[2]).matches());
		System.out.println(pattern.matcher(messages[6]).matches());
		System.out.println(pattern.matcher(messages[3]).matches());
		System.out.println(pattern.matcher(messages[5]).matches());
		System.out.println(pattern.matcher(messages[4]).matches());
		System.out.println(pattern.matcher(messages[0]).matches());
		
		// Toggle tracemode.
		if (AgentFlags.toggleAllowed)
			AgentFlags.traceMode = !traceMode;
	}

	/**
	 * @return the maxInstances
	 */
	public int getMaxInstances()
	{
		return maxInstances;
	}

	/**
	 * @return the maxDepth
	 */
	public int getMaxDepth()
	{
		return maxDepth;
	}

	/**
	 * @return the includes
	 */
	public Set<String> getIncludes()
	{
		return includes;
	}

	/**
	 * @return the excludes
	 */
	public Set<String> getExcludes()
	{
		return excludes;
	}

	/**
	 * @return the includePattern
	 */
	public Pattern getIncludePattern()
	{
		return includePattern;
	}

	/**
	 * @return the excludePattern
	 */
	public Pattern getExcludePattern()
	{
		return excludePattern;
	}
	
	/*
	 * Fast and loose string decoding.
	 */
	private static char[] decodeChars(String c)
	{	// Initialize the value.
		// toCharArray returns a new array, so decode can change it in place without touching the
		// source string.
		char[] value = c.toCharArray();
		
		// Short values get an extra xor.
		if (value.length == 1)
			value[0] ^= 112;
		
		// A one-character value is XORed with 112 here and then with 123 at index 0 in decode, so
		// its net change is an XOR with 11.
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
			// The key depends on the position mod 5: 0→123, 1→95, 2→105, 3→111, 4→112. For
			// example, index 7 gives 7 % 5 = 2, so that character is XORed with 105. The key cycle
			// then repeats every five characters.
			switch (i % 5)
			{ // Index based xor.
				case 3:
					c ^= 111;						
					break;
					
				case 1:
					c ^= 95;						
					break;
					
				case 4:
					c ^= 112;						
					break;
					
				case 0:
					c ^= 123;						
					break;
					
				case 2:
					c ^= 105;
					break;
			}
			
			// Update.
			value[i] = c;
		}
		
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(value).intern();
	}
}
