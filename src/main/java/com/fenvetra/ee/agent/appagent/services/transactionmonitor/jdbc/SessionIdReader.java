/*
 * Reads a session id from a raw JDBC connection by reading one field through reflection and
 * converting it with parseId from the base reader. Unlike ConnectionIdReader, it does no call
 * counting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class SessionIdReader extends AbstractConnectionIdReader {
    
    /**
     * Index 0 is the name of the reflected field; index 1 is the type label.
     */
    private static final String[] strings = {decodeString("".toCharArray()),decodeString("".toCharArray())};

    @Override
    protected long readSessionId(Connection rawConnection) throws ReflectionException2 {
        // A ReflectionException2 from the field lookup reaches the caller, as the signature
        // declares.
        return parseId(ReflectionUtil.getFieldValue(rawConnection, strings[0]));
    }

    @Override
    protected String getTypeName() {
        return strings[1];
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 79);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 108);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 17);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 64);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 3);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
