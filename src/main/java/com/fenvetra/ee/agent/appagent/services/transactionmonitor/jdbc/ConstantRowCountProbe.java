/*
 * Connection id reader whose session lookup never touches the connection. readSessionId ignores
 * its argument and cannot fail, while getTypeName returns a name computed once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

/**
 * Connection id reader that always reports a constant session id of -1.
 */
public final class ConstantRowCountProbe extends AbstractConnectionIdReader
{
    private static final String typeName;

    @Override
	protected long readSessionId(final Connection con) throws ReflectionException2 {
        // The Connection argument is never read, so even a null connection yields the constant.
        return -1L;
    }
    
    @Override
	protected String getTypeName() {
        return ConstantRowCountProbe.typeName;
    }
    
    static {
        // Computed once at class load and interned, so getTypeName returns the same instance every
        // time.
        typeName = new String(decodeChars("")).intern();
    }
    
    // XOR-decodes the characters with a repeating five-value key.
    private static char[] decodeChars(final String str) {
        final char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            // The key index cycles through 0 to 4, so index 5 wraps back to the key of case 0.
            cArray[i] ^= (char)switch (i % 5) {
                case 0 -> 'D';
                case 1 -> '?';
                case 2 -> 'V';
                case 3 -> 'X';
                default -> '+';
            };
        }
        return cArray;
    }
}
