/*
 * Decides, for the bytecode engine, whether a class may be instrumented, using three static
 * exclusion rules built once at class load: a class-name prefix, a set of exact class names and a
 * set of method descriptors normalized by StringDescriptorUtil. shouldInstrument checks them in
 * that order and rejects the class on the first hit. The sets are static and shared by every
 * instance, which is why equals treats all instances as equal and hashCode is taken from the
 * static name set. preloadClasses loads the two descriptor types ahead of use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringDescriptorUtil;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class InstrumentationExclusionFilter extends MatcherBase
{
	/**
	 * Compared with ClassDescriptor.getClassName by exact string equality, so entries must be in
	 * the same form the engine reports.
	 */
	private static Set<String> excludedClassNames = new HashSet<String>();
	/**
	 * Holds method descriptors, not type names: any method of a class whose descriptor is in here
	 * rejects the whole class. Entries are normalized when added, while lookups use getDescriptor
	 * values unchanged, so both sides must share that form.
	 */
	private static Set<String> excludedTypeNames = new HashSet<String>();
	/**
	 * Tested with startsWith before either set lookup.
	 */
	private static final String excludedPrefix = decodeString(toXorChars(""));
	
	static
	{
		// class names that are never instrumented
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));
		excludedClassNames.add(decodeString(toXorChars("")));

		// method descriptors that exclude the declaring class
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
		excludedTypeNames.add(StringDescriptorUtil.normalize(decodeString(toXorChars(""))));
	}
	
    /**
     * Test whether a class may be instrumented.
     *
     * @param wcd
     * @return false if the class has the excluded prefix, is an excluded class
     *         or declares a method with an excluded descriptor
     */
    public boolean shouldInstrument(ClassDescriptor wcd) {
	// Read once per call; a nonzero value limits the method scan below to the first method.
	int breakCount = AgentFlags.breakCount;
    	
	if (wcd.getClassName().startsWith(excludedPrefix)) {
	    return false;
	}

	if (excludedClassNames.contains(wcd.getClassName())) {
		return false;
	}

	final MethodDescriptor[] mds = wcd.getMethods();
	// A class with no methods skips this loop and is instrumented if it passed the name checks.
	for (int i = 0, meth = mds.length; i < meth; i++) {
	    if (excludedTypeNames.contains(mds[i].getDescriptor())) {
		return false;
	    }
	    if (breakCount != 0) {
		break;
	    }
	}
	return true;
    }

    /**
     * Equals
     *
     * @param obj
     * @return true if obj is an InstrumentationExclusionFilter
     */
    @Override
    public boolean equals(Object obj) {
	// All state is static, so any two filters compare equal.
	return obj != null && (obj instanceof InstrumentationExclusionFilter);
    }

    /**
     * Hashcode
     *
     * @return hash code of the excluded class names
     */
    @Override
    public int hashCode() {
		// Consistent with equals, because every instance hashes the same shared set.
		return excludedClassNames.hashCode();
	}

	/**
	 * Class.forName loads and initializes both descriptor classes now, so shouldInstrument does
	 * not trigger their loading later; a failure surfaces as ClassNotFoundException.
	 */
	public void preloadClasses() throws ClassNotFoundException
	{
		Class.forName(ClassDescriptor.class.getName());
		Class.forName(MethodDescriptor.class.getName());
	}
    
    /**
     * Only a single-char input is changed, by XOR with 82; any longer or empty input is returned
     * as its char array unchanged.
     */
    private static char[] toXorChars(String data)
	{
		char[] chars = data.toCharArray();
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 82);
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with a key picked by index mod 5 (index 7, for example, uses the
	 * case-2 key) and returns the interned string.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0, x = chars.length; i < x; i++)
		{
			char c = chars[i];
			int decodeNum = 0;
			switch(i%5) {
			case 0: decodeNum = 0x53; break;
			case 1: decodeNum = 0x24; break;
			case 2: decodeNum = 0xF; break;
			case 3: decodeNum = 0x49; break;
			default: decodeNum = 0x52;
			}
			chars[i] = (char)(c ^ decodeNum);
		}
		return new String(chars).intern();
	}
	
	
}
