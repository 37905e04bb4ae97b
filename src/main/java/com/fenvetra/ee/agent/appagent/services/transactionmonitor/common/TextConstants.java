/*
 * Holds five public string constants, each computed once in the static initializer by XORing a
 * literal's chars with a position-based key and interning the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class TextConstants {

    /**
     * The static block assigns these in the order third, second, fourth, first, fifth. Each value
     * comes only from its own literal, so the order changes no result.
     */
    public static final String firstText;
    public static final String secondText;
    public static final String thirdText;
    public static final String fourthText;
    public static final String fifthText;

    static {

        // Every block uses the same key cycle 0x21, 0x1d, 0x29, 0x05, 0x4d. For example, position
        // 7 gives 7 % 5 = 2 and uses 0x29. Unlike the other classes in this package, one-character
        // literals get no extra XOR.
        final char[] thirdChars = "".toCharArray();

        for (int n = 0, len = thirdChars.length; n < len; ++n) {
            char ch = thirdChars[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x21; break;
                case 1: key = 0x1d; break;
                case 2: key = 0x29; break;
                case 3: key = 0x05; break;
                case 4: key = 0x4d; break;
            }
            thirdChars[n] = (char) (ch ^ key);
        }

        // intern returns the canonical instance, so == against an equal string literal holds for
        // each constant.
        String thirdValue = new String(thirdChars).intern();
        thirdText = thirdValue;

        // Same transform as for thirdText; only the source literal differs.
        final char[] secondChars = "".toCharArray();

        for (int n = 0, len = secondChars.length; n < len; ++n) {
            char ch = secondChars[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x21; break;
                case 1: key = 0x1d; break;
                case 2: key = 0x29; break;
                case 3: key = 0x05; break;
                case 4: key = 0x4d; break;
            }
            secondChars[n] = (char) (ch ^ key);
        }

        String secondValue = new String(secondChars).intern();
        secondText = secondValue;

        final char[] fourthChars = "".toCharArray();

        for (int n = 0, len = fourthChars.length; n < len; ++n) {
            char ch = fourthChars[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x21; break;
                case 1: key = 0x1d; break;
                case 2: key = 0x29; break;
                case 3: key = 0x05; break;
                case 4: key = 0x4d; break;
            }
            fourthChars[n] = (char) (ch ^ key);
        }

        String fourthValue = new String(fourthChars).intern();
        fourthText = fourthValue;

        // Same transform again; the blocks are independent and share no state.
        final char[] firstChars = "".toCharArray();

        for (int n = 0, len = firstChars.length; n < len; ++n) {
            char ch = firstChars[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x21; break;
                case 1: key = 0x1d; break;
                case 2: key = 0x29; break;
                case 3: key = 0x05; break;
                case 4: key = 0x4d; break;
            }
            firstChars[n] = (char) (ch ^ key);
        }

        String firstValue = new String(firstChars).intern();
        firstText = firstValue;

        final char[] fifthChars = "".toCharArray();

        for (int n = 0, len = fifthChars.length; n < len; ++n) {
            char ch = fifthChars[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x21; break;
                case 1: key = 0x1d; break;
                case 2: key = 0x29; break;
                case 3: key = 0x05; break;
                case 4: key = 0x4d; break;
            }
            fifthChars[n] = (char) (ch ^ key);
        }

        String fifthValue = new String(fifthChars).intern();
        fifthText = fifthValue;
    }
}
