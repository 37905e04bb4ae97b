/*
 * Reads a JDBC connection's session id by taking a named field from the connection object through
 * reflection and passing its value to the inherited parseId. It also reports a type name. Both the
 * field name and the type name come from a two-entry string table that is filled once, at class
 * initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class ConnectionIdFetcher extends AbstractConnectionIdReader
{
    @Override
    protected long readSessionId(Connection connection)
            throws ReflectionException2
    {
        // Any ReflectionException2 from the field lookup propagates to the caller, because nothing
        // is caught here.
        return parseId(ReflectionUtil.getFieldValue(connection, lookupNames[0]));
    }

    @Override
    protected String getTypeName()
    {
        return lookupNames[1];
    }

    /**
     * Index 0 holds the field name used by readSessionId, and index 1 the name returned by
     * getTypeName.
     */
    private static final String[] lookupNames = { decode("".toCharArray()),

            decode("".toCharArray()) };

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] paramArrayOfChar)
    {
        char[] arrayOfChar = paramArrayOfChar;
        int i = arrayOfChar.length;
        for (int j = 0; i > j; j++) {
            int k;
            switch (j % 5)
            {
                case 0:
                    k = 70;
                    break;
                case 1:
                    k = 107;
                    break;
                case 2:
                    k = 3;
                    break;
                case 3:
                    k = 77;
                    break;
                default:
                    k = 57;
                    break;
            }
            // Each character is changed in place with one of five keys chosen by its position
            // modulo 5, so the caller's array is overwritten. intern() makes equal results share
            // one String instance.
            arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
        }

        return new String(arrayOfChar).intern();
    }
}
