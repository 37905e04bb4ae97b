/*
 * A concrete POJO entry point with a fixed name and description. It is bound to the
 * LocalPOJOEntryPointInterceptor slot of the fast interceptor registry and ranks one priority step
 * below its parent, giving 9899 against PojoEntryPoint's 9900. All transaction handling is
 * inherited unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public final class LocalPojoEntryPoint extends PojoEntryPoint {
    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));
    /**
     * Uses the enum constant's ordinal, so reordering the registry's Id enum changes the id this
     * class reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.LocalPOJOEntryPointInterceptor.ordinal();

    private static char[] toXorChars(String input) {
        return input.toCharArray();
    }

    // Decodes a string obfuscated with a five-character repeating XOR key.
    private static String xorDecode(char[] cipherText) {
        // Keys cycle 109, 49, 90, 68, 16 by index modulo 5.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 16;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }
        String input = new String(cipherText);
        return input.intern();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int getPriority() {
        // Derived from the parent rather than hard-coded, so it stays one below whatever
        // PojoEntryPoint returns.
        return super.getPriority() - 1;
    }
}
