/*
 * Finds the local and remote socket addresses behind a JMS connection object by reflection and
 * wraps them in a NetworkCall. resolve walks a fixed four-name field path from the connection to a
 * transport object. It then invokes two address methods on that transport. It tags the result with
 * a constant type and the connection's class name. All reflective names are decoded once, at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.net.InetSocketAddress;

public class JmsConnectionResolver {
    private static final String[] CONNECTION_FIELD_PATH;
    private static final String LOCAL_ADDRESS_METHOD;
    private static final String REMOTE_ADDRESS_METHOD;
    private static final String CONNECTION_TYPE = decode(toChars(""));

    static {
        REMOTE_ADDRESS_METHOD = decode(toChars(""));
        LOCAL_ADDRESS_METHOD = decode(toChars(""));
        CONNECTION_FIELD_PATH = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    }

    public static NetworkCall resolve(Object connObj) throws ReflectionException2 {
        // The four field names are passed in array order, and the object they reach must offer
        // both methods invoked next.
        Object transport = ReflectionUtil.getFieldChain(connObj, CONNECTION_FIELD_PATH);
        // A return value of another type throws ClassCastException at this cast, while a null
        // return passes through it.
        InetSocketAddress localAddr = (InetSocketAddress) ReflectionUtil.invokeMethod(transport, LOCAL_ADDRESS_METHOD);
        InetSocketAddress remoteAddr = (InetSocketAddress) ReflectionUtil.invokeMethod(transport, REMOTE_ADDRESS_METHOD);
        // The class name recorded is that of the connection passed in, not that of the transport.
        NetworkCall connection = NetworkCall.fromAddresses(CONNECTION_TYPE, localAddr, remoteAddr, connObj.getClass().getName());
        return connection;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR with 0x2E. For example, its single
        // character is XORed with 0x2E here and then with 25 at index 0 in decode.
        if (chars.length == 1) {
            chars[0] ^= 0x2E;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 12 gives 12 % 5 = 2, so that character is XORed with 22.
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
