/*
 * Pairs a stored pattern string with a StringMatch that does the actual matching; matches ignores
 * the pattern and delegates to the StringMatch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class NameMatchRule
{
	private String pattern;
	private StringMatch stringMatch;	
	
	public NameMatchRule (String pattern)
	{
		this.pattern = pattern;		
	}

	public String getPattern ()
	{
		return pattern;
	}

	/**
	 * The StringMatch field starts unset, so setStringMatch must be called first, or this call
	 * throws NullPointerException.
	 */
	public boolean matches (String str)
	{
		return stringMatch.matchString(str);
	}

	public void setStringMatch (StringMatch match)
	{
		stringMatch = match;
	}

	@Override
	public String toString()
	{
	   // Builds a brace-closed summary with the pattern in single quotes followed by the
	   // StringMatch, which appears as null while unset.
	   final StringBuilder sb = new StringBuilder();
	   sb.append(strings[0]);
	   sb.append(strings[1]).append(pattern).append('\'');
	   sb.append(strings[2]).append(stringMatch);
	   sb.append('}');

	return sb.toString();
	}
	
	/** XOR-obfuscated strings. */
    private static final String[] strings;

    static
    {
        strings = new String[]
        {
            /* 0 */ xorDecode("".toCharArray()),
            /* 1 */ xorDecode("".toCharArray()),
            /* 2 */ xorDecode("".toCharArray())
        };
    }

    /** Decodes an obfuscated literal with a repeating five-value XOR key. */
    private static String xorDecode(char chars[])
    {
        // Position mod 5 selects the key, so position 3 uses 0x77, and the array is changed in
        // place.
        for (int i = 0, n = chars.length; n > i; ++i)
        {
            switch (i % 5)
            {
                case 0: chars[i] ^= 0x1E; break;
                case 1: chars[i] ^= 0x19; break;
                case 2: chars[i] ^= 0x6B; break;
                case 3: chars[i] ^= 0x77; break;
                default: chars[i] ^= 0x6F; break;
            }
        }
        return new String(chars).intern();
    }
}
