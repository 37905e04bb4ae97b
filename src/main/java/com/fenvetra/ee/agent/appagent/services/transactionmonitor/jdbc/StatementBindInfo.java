/*
 * Holds a statement's text, a count and a map from integer positions to bound values, plus a
 * boolean flag. Only the flag can change after construction. toString joins these values with
 * labels built in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class StatementBindInfo {

	private String text;
	private int count;
	/**
	 * The map is kept by reference, so changes the caller makes later show through getBindings.
	 */
	private Map<Integer, Object> bindings;
	
	private boolean flag;
	
	private static final String labels[];

	static {
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0, length = chars.length; i < length; i++) {
				switch (i % 5) {
				case 0:
					chars[i] ^= 72;
					break;
				case 1:
					chars[i] ^= 21;
					break;
				case 2:
					chars[i] ^= 57;
					break;
				case 3:
					chars[i] ^= 62;
					break;
				default:
					chars[i] ^= 65;
				}
			}
			decoded[n] = new String(chars).intern();
		}
		labels = decoded;
	}

	public StatementBindInfo(String text, Map<Integer, Object> bindings, int count) {
		this.text = text;
		this.bindings = bindings;
		this.count = count;
	}

	public StatementBindInfo(String text, Map<Integer, Object> bindings, int count, boolean flag) {
		// Delegates to the three-argument constructor; that constructor leaves flag false.
		this(text, bindings, count);
		this.flag = flag;
	}

	public String getText() {
		return text;
	}

	public int getCount() {
		return count;
	}

	public Map<Integer, Object> getBindings() {
		return bindings;
	}

	@Override
	public String toString() {
		// The labels array must be filled by the static block before this runs.
		return labels[2] + this.text + "" + labels[1] + this.count + labels[0] + this.bindings;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

} // end of StatementBindInfo
