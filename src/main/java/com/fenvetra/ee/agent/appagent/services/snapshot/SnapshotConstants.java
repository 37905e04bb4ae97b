/*
 * Holds three public string constants that are computed once, when the class is initialized. Each
 * one comes from decode, which XORs every character with a key chosen by its position, repeating
 * every five characters.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotConstants {
    public static final String FIRST;
    public static final String SECOND;
    public static final String THIRD;

    static {
        // Each constant is computed on its own, so the order of these assignments does not change
        // any value.
        FIRST = decode("");
        THIRD = decode("");
        SECOND = decode("");
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        // Copies the input into a new array, XORs each character with the key for its index modulo
        // 5, and interns the result.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 73;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
