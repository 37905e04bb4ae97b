/*
 * Holds seven interned string constants, each produced once at class initialization by its own
 * static block. Every block copies a literal into a char array, XORs each character with a key
 * picked by its index modulo 5 from the cycle 28, 7, 73, 42, 30, then interns the result. The
 * blocks assign the fields in the order 5, 7, 6, 3, 2, 1, 4, and each final field is set exactly
 * once, so nothing can change them after the class loads.
 */
package com.fenvetra.ee.rest.controller.request;

public class ConstantStrings {
    /**
     * Public and final but blank at declaration; Java requires each such field to be definitely
     * assigned exactly once in a static initializer, which the blocks below do.
     */
    public static final String stringConstant1;
    public static final String stringConstant2;
    public static final String stringConstant3;
    public static final String stringConstant4;
    public static final String stringConstant5;
    public static final String stringConstant6;
    public static final String stringConstant7;

    static {
        // toCharArray returns a fresh copy, so the XOR below edits a private buffer and never the
        // literal itself.
        char[] data1 = "".toCharArray();
        int c = data1.length;
        // The key repeats every five characters; for example a character 'A' (65) at index 0
        // becomes 65 ^ 28 = 93, while at index 7 it would use key 73 because 7 % 5 is 2.
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                // Covers i % 5 == 4, the only value left after cases 0 to 3, so shiftValue is
                // always assigned before the XOR.
                default: {
                    shiftValue = 30;
                }
            }
            // XOR with the same key is its own inverse, so running this loop twice restores the
            // input; the cast back to char loses nothing because a char XOR a key below 128 still
            // fits in 16 bits.
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // intern returns the pooled canonical instance, so an equal string interned elsewhere is
        // the same object under ==.
        stringConstant5 = new String(data1).intern();
    }

    static {
        // Same loop and key cycle as the first block; only the literal and the target field
        // differ.
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // Assigned second although declared seventh; static blocks run in textual order, not in
        // field declaration order.
        stringConstant7 = new String(data1).intern();
    }

    static {
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // Third block, assigning the sixth field with the identical key cycle.
        stringConstant6 = new String(data1).intern();
    }

    static {
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // Fourth block; each block keeps its own local buffer, so no state is shared between
        // blocks.
        stringConstant3 = new String(data1).intern();
    }

    static {
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        stringConstant2 = new String(data1).intern();
    }

    static {
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // stringConstant1 is set by the sixth block, so code running during earlier blocks would
        // not yet see it.
        stringConstant1 = new String(data1).intern();
    }

    static {
        char[] data1 = "".toCharArray();
        int c = data1.length;
        for (int i = 0; c > i; ++i) {
            int shiftValue;
            switch (i % 5) {
                case 0: {
                    shiftValue = 28;
                    break;
                }
                case 1: {
                    shiftValue = 7;
                    break;
                }
                case 2: {
                    shiftValue = 73;
                    break;
                }
                case 3: {
                    shiftValue = 42;
                    break;
                }
                default: {
                    shiftValue = 30;
                }
            }
            data1[i] = (char) (data1[i] ^ shiftValue);
        }
        // Last block to run; once it finishes all seven fields are assigned and class
        // initialization completes.
        stringConstant4 = new String(data1).intern();
    }
}
