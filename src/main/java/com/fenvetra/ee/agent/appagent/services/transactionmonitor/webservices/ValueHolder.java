/*
 * Holds one mutable string and renders it after a fixed prefix built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public class ValueHolder {

    private String value;
    private final static String prefix = decode("".toCharArray());

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // This is plain concatenation, so a null value shows as the text "null" after the prefix
        // instead of throwing.
        return prefix + value +
                "";
    }

	private static String decode(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] = (char) (chars[i] ^ sKey[i % 5]);
		}
		return new String(chars).intern();
	}

	private static final int[] sKey = {
		0x13, 0x22, 0x44, 0x67, 0x5A
	};

}
