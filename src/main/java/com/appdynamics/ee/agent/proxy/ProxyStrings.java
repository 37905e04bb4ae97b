/*
 * Holds a default timeout and ten string constants that the class initializer computes once
 * through decode.
 */
package com.appdynamics.ee.agent.proxy;

public class ProxyStrings {
    /**
     * 60,000 ms is one minute; as a compile-time constant it is copied into the classes that use
     * it, so a change here reaches them only when they are recompiled.
     */
    public static final long DEFAULT_TIMEOUT_MS = 60000L;
    public static final String LABEL_B;
    public static final String LABEL_C;
    public static final String LABEL_D;
    public static final String LABEL_E;
    public static final String LABEL_F;
    public static final String LABEL_G;
    public static final String LABEL_H;
    public static final String LABEL_I;
    public static final String LABEL_J;
    public static final String LABEL_K;

    static {
        LABEL_E = decode("");
        LABEL_I = decode("");
        LABEL_J = decode("");
        LABEL_H = decode("");
        LABEL_F = decode("");
        LABEL_K = decode("");
        LABEL_C = decode("");
        LABEL_B = decode("");
        LABEL_D = decode("");
        LABEL_G = decode("");
    }

    /**
     * XORs each character with a key chosen by its index mod 5 and interns the result.
     */
    private static String decode(String string) {
        char[] cArray = string.toCharArray();
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4 = n3++;
            cArray[n4] = (char)(cArray[n4] ^ (n4 % 5 == 0 ? (char)104 : (n4 % 5 == 1 ? (char)37 : (n4 % 5 == 2 ? (char)9 : (n4 % 5 == 3 ? (char)76 : (char)43)))));
        }
        return new String(cArray).intern();
    }
}
