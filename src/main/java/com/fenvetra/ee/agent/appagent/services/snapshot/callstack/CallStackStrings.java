/*
 * Package-private holder for five string constants in the call-stack package. Each constant is
 * produced once by decodeString when the class initializes and is then shared by every reader.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class CallStackStrings {
    /**
     * The constants are built in declaration order during class initialization. Each gets its own
     * fresh array, so the in-place XOR does not spill from one into another.
     */
    static final String firstKey = CallStackStrings.decodeString("".toCharArray());
    static final String secondKey = CallStackStrings.decodeString("".toCharArray());
    static final String thirdKey = CallStackStrings.decodeString("".toCharArray());
    static final String fourthKey = CallStackStrings.decodeString("".toCharArray());
    static final String fifthKey = CallStackStrings.decodeString("".toCharArray());

    // XOR-decodes an obfuscated string literal in place
    private static String decodeString(char[] chars) {
        // The key repeats every five characters according to the index, and the array passed in is
        // overwritten.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes each constant share one instance with any equal interned string.
        return new String(chars).intern();
    }
}
