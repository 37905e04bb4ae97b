/*
 * Supplies services by delegating every request to ServiceLocator.getService(), whatever the
 * request holds, and names itself with a string decoded once at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

class DefaultServiceProvider implements ServiceProvider {
	private static final String name;
	// Decodes the provider name.
	static {
		char[] ca = "".toCharArray();
		for (int i = 0; i < ca.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 110;
					break;
			}
			ca[i] = (char) (ca[i] ^ key);
		}
		name = new String(ca).intern();
	}

	private DefaultServiceProvider() {
	}

	/**
	 * The AccessMarker argument is not used; it only gates access to the private constructor.
	 */
	DefaultServiceProvider(AccessMarker marker) {
		this();
	}

	@Override
	public Service provide(ServiceRequest s) {
		// The request is ignored, so every caller receives the same locator-provided service.
		return ServiceLocator.getService();
	}
	@Override
	public String getName() {
		return name;
	}
}
