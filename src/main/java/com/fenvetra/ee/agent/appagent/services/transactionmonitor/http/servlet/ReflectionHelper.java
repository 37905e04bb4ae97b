/*
 * Makes two reflective calls whose method names come from a two-entry string table decoded at
 * class load. readFlag calls a no-argument method and unboxes its result to a boolean.
 * invokeSetter calls a two-String-parameter method on the session, passing the given id and the
 * value from the SessionIdAccessor. Both let ReflectionException2 reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class ReflectionHelper
{
    /**
     * Assigned only once both entries are decoded. Index 0 is used by readFlag and index 1 by
     * invokeSetter.
     */
    private static final String[] strings;

    public static boolean readFlag(final Object obj) throws ReflectionException2
    {
        // The result is cast to Boolean and then unboxed, so a null result throws
        // NullPointerException and a non-Boolean result throws ClassCastException.
        return (Boolean) ReflectionUtil.invokeMethod(obj, strings[0]);
    }

    public static void invokeSetter(String jSessionId, Object session, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.SessionIdAccessor session2jSessionIdAccessor) throws ReflectionException2
    {
        // The method is looked up on the runtime class of the session with the two-String
        // parameter list. The accessor's getValue is read at the moment of the call.
        ReflectionUtil.invokeMethod(session.getClass(), session, strings[1], ReflectionConstants.TWO_STRING_PARAMS,
                new Object[]{jSessionId, session2jSessionIdAccessor.getValue()});
    }

    // decodes the string table
    static
    {
        // Each entry is decoded by the same loop: the character at index i is XORed with the key
        // picked by i % 5, and the string is then interned. The local array is published to
        // strings only at the end.
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] data = chars;
        for (int idx = 0; (length = length) > idx; idx++)
        {
            char[] target = data;
            int index = idx;
            char c = target[index];
            int mask;
            switch (idx % 5)
            {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 54;
                    break;
            }
            target[index] = (char) (c ^ mask);
        }
        String str = new String(data).intern();
        int count = length;
        decoded[0] = str;
        // Uses the same key sequence as entry 0, so the two entries differ only by their input.
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] data2 = chars2;
        for (int idx2 = 0; (length2 = length2) > idx2; idx2++)
        {
            char[] target2 = data2;
            int index2 = idx2;
            char c2 = target2[index2];
            int mask2;
            switch (idx2 % 5)
            {
                case 0:
                    mask2 = 83;
                    break;
                case 1:
                    mask2 = 45;
                    break;
                case 2:
                    mask2 = 85;
                    break;
                case 3:
                    mask2 = 41;
                    break;
                default:
                    mask2 = 54;
                    break;
            }
            target2[index2] = (char) (c2 ^ mask2);
        }
        String str2 = new String(data2).intern();
        int count2 = length2;
        decoded[1] = str2;
        strings = decoded;
    }
}
