/*
 * Builds six string constants once, when the class is first initialized, by running each literal
 * through decode; after that they are plain final fields that callers read directly.
 */
package com.appdynamics.ee.agent.proxy;

public final class AgentLabels {
    public static final String LABEL_A;
    public static final String LABEL_B;
    public static final String LABEL_C;
    public static final String LABEL_D;
    public static final String LABEL_E;
    public static final String LABEL_F;

    static {
        LABEL_C = decode("");
        LABEL_A = decode("");
        LABEL_F = decode("");
        LABEL_B = decode("");
        LABEL_D = decode("");
        LABEL_E = decode("");
    }

    /**
     * XORs each character with a key chosen by its index mod 5, so indexes 0 and 5 share one, then
     * interns the result.
     */
    private static String decode(String string) {
        char[] cArray = string.toCharArray();
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4 = n3++;
            cArray[n4] = (char)(cArray[n4] ^ (n4 % 5 == 0 ? (char)126 : (n4 % 5 == 1 ? (char)61 : (n4 % 5 == 2 ? (char)4 : (n4 % 5 == 3 ? (char)70 : (char)4)))));
        }
        return new String(cArray).intern();
    }
}
