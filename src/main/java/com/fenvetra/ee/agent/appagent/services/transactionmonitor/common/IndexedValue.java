/*
 * Pairs a Counter with an int index so the counter's current value can be read later alongside the
 * position it was stored with. toString joins the counter and the index using the two text
 * constants in STRINGS.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.Counter;

/**
 * Stores information about a value and its associated counter
 */
class IndexedValue
{
    /**
     * These are the text pieces for toString, built once at class load through decode.
     */
    private static final String[] STRINGS = {decode(""), decode("")};

    private Counter source;
    private int index;

    IndexedValue(Counter source, int index)
    {
        this.source = source;
        this.index = index;
    }

    /**
     * This reads the counter on every call instead of caching it, so the result is the counter's
     * value at call time.
     */
    int getSourceValue()
    {
        return source.get();
    }

    int getIndex()
    {
        return index;
    }

    @Override
    public String toString()
    {
        // STRINGS[1] comes first, STRINGS[0] goes between the counter and the index, and a closing
        // brace ends the text.
        return STRINGS[1] + source + STRINGS[0] + index + '}';
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 26;
                    break;
            }
            // XOR with the same key twice cancels out, which is what restores each character.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
