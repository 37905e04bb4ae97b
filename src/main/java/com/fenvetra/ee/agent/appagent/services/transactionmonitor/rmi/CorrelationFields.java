/*
 * Reads two fields from any object by reflection and returns each as a String, with a fixed
 * fallback when the read fails. The field names, warning prefixes and fallback all come from a
 * table filled once in the static initializer, which class initialization completes before either
 * reader runs. A failed read is logged as a warning unless the ReflectionException2 is marked
 * suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class CorrelationFields {
	public static final String defaultValue = decodeString("".toCharArray());

	/**
	 * Entries are addressed by fixed index from both readers, so reordering the static block
	 * changes which field is read and which message is logged.
	 */
	private final static String[] stringTable;
	static {
		String stringTable_decoded[] = new String[5];
		stringTable_decoded[0] = decodeString("".toCharArray());
		stringTable_decoded[1] = decodeString("".toCharArray());
		stringTable_decoded[2] = decodeString("".toCharArray());
		stringTable_decoded[3] = decodeString("".toCharArray());
		stringTable_decoded[4] = decodeString("".toCharArray());
		stringTable = stringTable_decoded;
	}

	/**
	 * Reads the field named by table entry 3. A ReflectionException2 or a null field value both
	 * yield entry 2 instead, so the result is never null.
	 */
	public static String readStringField(Object target, Logger logger) {
            
        String s = null;
        
        try {
            s = (String) ReflectionUtil.getFieldValue(target, stringTable[3]);
        } catch (ReflectionException2 re) {
           if (!re.isSuppressed()) {
              logger.warn(stringTable[4] + re.getMessage(), re.getCause());
           }

        }
        if (s == null) {
            s = stringTable[2];
        }
        return s;
	}

	/** Convenience method to retrieve an 'int' field as a String.
	 * @param target target object instance to read the field from
	 * @param logger logger for read failures
	 * @return the field value as a String, "-1" if it could not be read
	 */
	public static String readIntField(Object target, Logger logger) {
        // Starting at -1 makes a failed read return "-1", as the javadoc states.
        int s = -1;
        try {
            // The value is cast to Integer and unboxed, so the named field must hold an int or
            // Integer.
            s = (Integer) ReflectionUtil.getFieldValue(target,
                    stringTable[0]);
        } catch (ReflectionException2 re) {
           if (!re.isSuppressed()) {
              logger.warn(stringTable[1] + re.getMessage(), re.getCause());
           }
            
        }
        return String.valueOf(s);
	}

	/**
	 * Combines each char of the given array, in place, with the key char at the same index modulo
	 * 5, then returns the interned result. The output has the same length as the input.
	 */
	private static String decodeString(char[] chars) {
		char[] xorChars = new char[] {114, 75, 3, 78, 23};
		char[] buffer = chars;
		int m = xorChars.length; 
		int bl = buffer.length;
		for (int i = 0; i < bl; i++) {
			buffer[i] = (char)(buffer[i] ^ xorChars[(i % m)]);
		}
		return new String(buffer).intern();
	}

}
