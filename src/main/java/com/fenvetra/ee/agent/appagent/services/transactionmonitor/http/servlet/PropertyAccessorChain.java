/*
 * Reads a string from an object through a chain of reflective no-argument method calls. The
 * constructor splits the expression into parts and wraps each in a PojoMatchTypeMap that keeps a
 * reference back to the chain. evaluate asks the parts in order and returns the first non-null
 * string, and otherwise falls back to a direct call of a fixed method name from the string table.
 * Every reflective call goes through reflectGet, which turns a ReflectionException2 into null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Arrays;

public class PropertyAccessorChain
{
    /**
     * Assigned in the static block, which runs after the strings initializer, so the table is
     * already filled when the logger name is decoded.
     */
    private static final Logger logger;
    private final String expression;
    /**
     * Holds one accessor per split part, in split order, which is also the order evaluate tries
     * them.
     */
    private final PojoMatchTypeMap[] parts;
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    static
    {
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }


    /**
     * A null expression throws NullPointerException at the split. When AgentFlags.flowMode is
     * non-zero, only slot 0 is filled, the remaining slots stay null, and AgentFlags.toggle is
     * flipped once.
     */
    protected PropertyAccessorChain(String expression)
    {
        // The flag is read once, so the whole loop sees a single value.
        final int extra = AgentFlags.flowMode;
        this.expression = expression;
        String[] expParts = expression.split("");
        this.parts = new PojoMatchTypeMap[expParts.length];

        int i = 0;
        for (String part : expParts)
        {
            this.parts[i++] = new PojoMatchTypeMap(this, part);
            if (extra != 0)
            {
                AgentFlags.toggle = !AgentFlags.toggle;
                break;
            }
        }

    }


    public String getExpression()
    {
        return expression;
    }

    /**
     * The first part whose read is non-null wins. For example, with parts [a, b], if a's call
     * gives null and b's gives 42, the result is "42". When flowMode is non-zero, only the first
     * part is tried before the fallback.
     */
    public String evaluate(Object obj)
    {
        final int extra = AgentFlags.flowMode;
        for (PojoMatchTypeMap accessor : parts)
        {
            String result = accessor.read(obj);
            if (result != null)
            {
                return result;
            }
            if (extra != 0)
            {
                break;
            }
        }

        // no part matched: fall back to a direct reflective read
        return (String) reflectGet(obj, PropertyAccessorChain.strings[0]);
    }

    public String resolve(Object obj)
    {
        return evaluate(obj);
    }

    /**
     * A failing call and a call that returns null both come back as null, so callers cannot tell
     * them apart.
     */
    private Object reflectGet(Object obj, String fieldName)
    {
        try
        {
            return ReflectionUtil.invokeMethod(obj, fieldName);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                // The message joins two table entries with the method name and the object, which
                // calls obj.toString().
                logger.warn(PropertyAccessorChain.strings[4] + fieldName +
                        PropertyAccessorChain.strings[3] + obj);
            }
            return null;
        }
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints a null slot as "null", and prints the other parts with the
        // default Object form.
        StringBuilder sb = new StringBuilder(PropertyAccessorChain.strings[1]);
        sb.append(PropertyAccessorChain.strings[2]).append(Arrays.toString(parts));

        sb.append('}');
        return sb.toString();
    }


    /**
     * Gives static access to the private reflectGet of a given chain, with the same
     * null-on-failure behavior.
     */
    static Object readProperty(PropertyAccessorChain accessor, Object obj, String fieldName)
    {
        return accessor.reflectGet(obj, fieldName);
    }

    // first stage of the string table decoding
    private static char[] toXorChars(String value)
    {
        // Changes only input that is exactly one character long. Longer or empty input is returned
        // unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 82;
        }
        return chars;
    }

    // second stage: xor with a five-value key and intern the result
    private static String decodeString(char[] chars)
    {
        // Each character is XORed in place with a key chosen by its index modulo 5. For example,
        // index 7 uses the case 2 key. The result is interned, so equal decoded strings share one
        // instance. Empty input gives an empty string.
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
                    mask = 55;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 82;
                    break;
            }
            target[index] = (char) (c ^ mask);
        }
        return new String(data).intern();
    }

    /** One property of the chain: read from an object by the no-argument method of its name. */
    private static final class PojoMatchTypeMap
    {
        /**
         * The back-reference that read uses to reach reflectGet and its logging.
         */
        private final PropertyAccessorChain chain;
        private final String property;

        PojoMatchTypeMap(PropertyAccessorChain chain, String property)
        {
            this.chain = chain;
            this.property = property;
        }

        /**
         * A null value stays null so that evaluate moves on to the next part. Any other value is
         * turned into text with String.valueOf, so an Integer 5 becomes "5".
         */
        String read(Object obj)
        {
            Object value = chain.reflectGet(obj, property);
            return value == null ? null : String.valueOf(value);
        }
    }
}
