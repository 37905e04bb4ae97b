/*
 * Turns a BackendIdentityOption into an ExitCallProperty rule. A static block fills five lookup
 * strings and a logger name through decodeString2. createIdentity compares each naming option
 * against those strings to choose one of three rule classes. getLog exposes the shared logger to
 * the rest of the package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class BackendIdentityResolver {
    private final static String[] names;
    private static final Logger log;
    
    static {
    	final String first = ( "" ).intern();
    	final String second = ( "" ).intern();
    	final String third = ( "" ).intern();
    	final String fourth = ( "" ).intern();
    	final String fifth = ( "" ).intern();
    	// A one-character source is first XORed with 72 into a new array, and a longer one is
    	// copied by toCharArray. Either way, decodeString2 writes into a fresh array and never
    	// into a String's own storage.
    	names = new String[] {decodeString2((first.length() == 1 ? new char[]{(char) ((int) first.charAt(0) ^ 72)} : first.toCharArray())), decodeString2((second.length() == 1 ? new char[]{(char) ((int) second.charAt(0) ^ 72)} : second.toCharArray())), decodeString2((third.length() == 1 ? new char[]{(char) ((int) third.charAt(0) ^ 72)} : third.toCharArray())), decodeString2((fourth.length() == 1 ? new char[]{(char) ((int) fourth.charAt(0) ^ 72)} : fourth.toCharArray())), decodeString2((fifth.length() == 1 ? new char[]{(char) ((int) fifth.charAt(0) ^ 72)} : fifth.toCharArray()))};
    	final String loggerSource = ( "" ).intern();
    	log = Logger.getLogger(decodeString2((loggerSource.length() == 1 ? new char[]{(char) ((int) loggerSource.charAt(0) ^ 72)} : loggerSource.toCharArray())));
    }

    /**
     * Every naming option is scanned, and the rule from the last matching one is kept, so a later
     * match replaces an earlier one. When no option matches, or the list is empty, the result is
     * null, and callers must handle that.
     */
    public static ExitCallProperty createIdentity(BackendIdentityOption option) {
        ExitCallProperty brl = null;

        for (NameValuePair namingOption : option.getNamingOptions()) {
            // Option names are compared exactly, and values through StringUtils.areEqual. All four
            // branches require the same value, names[1]. Two different names, names[4] here and
            // names[2] below, both select PrimaryIdentityRule.
            if (namingOption.getName().equals(names[4]) && StringUtils.areEqual(namingOption.getValue(), names[1])) {
                brl = new PrimaryIdentityRule(option);
            } else if (namingOption.getName().equals(names[2]) && StringUtils.areEqual(namingOption.getValue(), names[1])) {
                brl = new PrimaryIdentityRule(option);
            } else if (namingOption.getName().equals(names[3]) && StringUtils.areEqual(namingOption.getValue(), names[1])) {
                brl = new BackendIdentityNamingRule(option);
            } else if (namingOption.getName().equals(names[0]) && StringUtils.areEqual(namingOption.getValue(), names[1])) {
                brl = new BackendIdentityResolver2(option);
            }
        }
        return brl;
    }

    static Logger getLog() {
        return log;
    }
    
    /**
     * XORs each character with a key picked by i % 5: 41, 43, 32, 68 and 72 for remainders 0 to 4.
     * For example, index 7 gives 7 % 5 = 2, so key 32. The passed array is overwritten in place
     * and the result is interned. An empty array yields an empty string.
     */
    private static String decodeString2(final char[] chars) {
		int length = chars.length;
		char[] buffer = chars;
		int i = 0;
		do {
			length = length;
			if (length > i) {
				char[] target = buffer;
				int index = i;
				char current = buffer[i];
				int key;
				switch (i % 5) {
					case 2:
						key = 32;
						break;
			
					case 4:
						key = 72;
						break;
			
					case 0:
						key = 41;
						break;
			
					case 3:
						key = 68;
						break;
			
					default:
						key = 43;
						break;
				}
				target[index] = (char) (current ^ key);
				++i;
				continue;
			}
			break;
		} while (true);
		return new String(buffer).intern();
	}
}
