/*
 * Reads a session id from a raw JDBC connection. It pulls one field through reflection and
 * converts the value with parseId from the base reader. It can also count reads through the shared
 * AgentFlags counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class ConnectionIdReader extends AbstractConnectionIdReader {
    
    /**
     * Index 1 is the name of the reflected field; index 0 is the type label that getTypeName
     * returns.
     */
    private static final String[] strings = {decodeString("".toCharArray()),decodeString("".toCharArray())};

    @Override
    protected long readSessionId(Connection rawConnection) throws ReflectionException2 {
        // The counter is read before the field lookup and written back after it only when
        // countCalls is set, so a ReflectionException2 from the lookup leaves the count unchanged.
        int callCount = AgentFlags.callCount;
        long id = parseId(ReflectionUtil.getFieldValue(rawConnection, strings[1]));
        if (AgentFlags.countCalls) {
            callCount++;
            AgentFlags.callCount = callCount;
        }
        return id;
    }

    @Override
    protected String getTypeName() {
        return strings[0];
    }

    /**
     * Same position-keyed XOR scheme as the other classes in this package, with this class's own
     * five keys; the output is interned.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 67);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 72);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 7);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 114);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 1);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
