package com.appdynamics.ee.agent.proxy;

public final class ResolvedBackend {

	/** Backend id */
	public final String componentId;
	/** True if getComponentId() returns the formatted id */
	public final boolean qualified;

	/**
	 * Create an identifier for a backend with given ID
	 * @param componentId the backend id
	 * @param qualified whether the id gets formatted
	 */
	ResolvedBackend(String componentId, boolean qualified) {
		this.componentId = componentId;
		this.qualified = qualified;
	}

	@Override
	public String toString() {
		return componentId;
	}

	public String getComponentId() {
		if (!qualified) {
			return componentId;
		}
		return String.format(strings[0], strings[1], componentId);
	}

	private static final String[] strings;

	static {
		final String[] strs = new String[2];
		strs[0] = decode("");
		strs[1] = decode("");
		strings = strs;
	}

	private static String decode(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 92;
				break;
			default:
				key = 87;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
