/*
 * Supplies seven string constants, each computed once in the class initializer by decode; the
 * order of the assignments there has no effect because decode depends only on its argument.
 */
package com.appdynamics.ee.agent.proxy;

public final class AgentStrings {
    public static final String LABEL_A;
    public static final String LABEL_B;
    public static final String LABEL_C;
    public static final String LABEL_D;
    public static final String LABEL_E;
    public static final String LABEL_F;
    public static final String LABEL_G;

    static {
        LABEL_D = decode("");
        LABEL_C = decode("");
        LABEL_G = decode("");
        LABEL_B = decode("");
        LABEL_A = decode("");
        LABEL_E = decode("");
        LABEL_F = decode("");
    }

    /**
     * Cycles through five XOR keys by character index mod 5 and returns the interned string, so
     * equal results share one instance.
     */
    private static String decode(String string) {
        char[] cArray = string.toCharArray();
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4 = n3++;
            cArray[n4] = (char)(cArray[n4] ^ (n4 % 5 == 0 ? (char)30 : (n4 % 5 == 1 ? (char)49 : (n4 % 5 == 2 ? (char)66 : (n4 % 5 == 3 ? (char)98 : (char)111)))));
        }
        return new String(cArray).intern();
    }
}
