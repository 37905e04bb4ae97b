/*
 * Reads a field two levels deep in an object by reflection and converts the collection found there
 * to a typed array. The field named by reflectKeys[1] is read from the target, then the field
 * named by reflectKeys[0] is read from that value. ScalaCollections.toArray then builds an array
 * of the requested element type from the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ReflectiveArrayAccessor
{
    private static final String[] reflectKeys;

    public static <T> T[] getFieldArray(Logger logger, Object target, Class<T> elementType)
    {
        int check = AgentFlags.reflectionCheck;
        Object[] values = ScalaCollections.toArray(logger, ReflectionUtil.getFieldValue(logger, ReflectionUtil.getFieldValue(logger, target, reflectKeys[1]), reflectKeys[0]), elementType);

        if (check != 0)
        {
            AgentFlags.toggle = !AgentFlags.toggle;
        }

        // The cast is unchecked, so a mismatch between the array built and T only shows up where
        // the caller uses the result.
        return (T[]) values;
    }

    // XOR-decodes the field names with a five-character key
    static
    {
        // Both keys are decoded with the same per-char XOR against key position i % 5. keys[0]
        // names the inner field and keys[1] the outer one.
        String[] keys = new String[2];

        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = ((char)(chars[i] ^ "CAE\026_".charAt(i % 5)));
        }
        keys[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = ((char)(chars[i] ^ "CAE\026_".charAt(i % 5)));
        }
        keys[1] = new String(chars).intern();

        reflectKeys = keys;
    }
}
