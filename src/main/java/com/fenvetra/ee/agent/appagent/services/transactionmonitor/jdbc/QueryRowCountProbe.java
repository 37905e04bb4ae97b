/*
 * Connection id reader that gets the session id by reading a named field of the connection object
 * through reflection and converting it with parseId. Both the field name and the type name sit in
 * a two-element array that is filled once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

/**
 * Reads the session id from a field of the driver's connection object.
 */
public final class QueryRowCountProbe extends AbstractConnectionIdReader
{
    /**
     * Index 0 holds the type name; index 1 holds the name of the field read from the connection.
     */
    private static final String[] strings;
    
    @Override
	protected long readSessionId(final Connection con) throws ReflectionException2 {
        // parseId receives whatever object the reflective read returns for that field.
        return parseId(ReflectionUtil.getFieldValue(con, QueryRowCountProbe.strings[1]));
    }
    
    @Override
    protected String getTypeName() {
        return QueryRowCountProbe.strings[0];
    }
    
    static {
        // Filled into a local array first and assigned to the final field only after both entries
        // are set.
        String[] strings2 = new String[2];
        strings2[0] = new String(decodeChars("")).intern();
        strings2[1] = new String(decodeChars("")).intern();

        strings = strings2;
    }
    
    // XOR-decodes the characters with a repeating five-value key.
    private static char[] decodeChars(final String str) {
        final char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            // Index 5 wraps around to the key of case 0.
            cArray[i] ^= (char)switch (i % 5) {
                case 0 -> 'J';
                case 1 -> 'Y';
                case 2 -> '{';
                case 3 -> ' ';
                default -> 's';
            };
        }
        return cArray;
    }
}
