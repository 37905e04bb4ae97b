/*
 * Holds string constants shared by the JDBC monitoring code. NEWLINE is a plain literal. The other
 * four are each built once in the static initializer: every character of a source string is XOR-ed
 * against a five-entry key, and the result is interned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

public class Constants {

	public static final String NEWLINE = "\n";
	public static final String PREFIX;
	public static final String SUFFIX;
	public static final String MARKER;
	public static final String DELIMITER;

	// Decodes the encoded constants
	static {
		char[] charArray;
		int length;
		int count;
		// The same loop runs four times with the same key, and each result goes into one final
		// field. The key index is the character position modulo 5, so position 7 uses the entry at
		// index 2.
		count = (charArray = "".toCharArray()).length;
		for (length = 0; length < count; length++) {
			int c = charArray[length];
			c ^= new int[] { 11, 125, 62, 93, 70 }[(length % 5)];
			charArray[length] = (char) c;
		}
		// intern() returns the pooled canonical instance, so equal strings elsewhere resolve to
		// the same object.
		DELIMITER = new String(charArray).intern();
		count = (charArray = "".toCharArray()).length;
		for (length = 0; length < count; length++) {
			int c = charArray[length];
			c ^= new int[] { 11, 125, 62, 93, 70 }[(length % 5)];
			charArray[length] = (char) c;
		}
		SUFFIX = new String(charArray).intern();
		count = (charArray = "".toCharArray()).length;
		for (length = 0; length < count; length++) {
			int c = charArray[length];
			c ^= new int[] { 11, 125, 62, 93, 70 }[(length % 5)];
			charArray[length] = (char) c;
		}
		MARKER = new String(charArray).intern();
		count = (charArray = "".toCharArray()).length;
		for (length = 0; length < count; length++) {
			int c = charArray[length];
			c ^= new int[] { 11, 125, 62, 93, 70 }[(length % 5)];
			charArray[length] = (char) c;
		}
		PREFIX = new String(charArray).intern();
	}
}
