/*
 * Resolves the java.net.Socket behind a channel object by reflection and turns it into a
 * NetworkCall. resolve follows a two-field path from the given object. It unwraps instances of one
 * wrapper class through a single field, at most 20 times. If the result is an instance of the
 * socket-holder class, resolve reads its socket field. When a step finds nothing usable, resolve
 * returns null, and it logs at debug level only when the object reached is of another class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.Socket;

public class NetworkSocketResolver {
    public static final String TYPE_NAME;
    private static final String[] CHANNEL_FIELD_PATH;
    private static final String WRAPPER_CLASS_NAME;
    private static final int MAX_UNWRAP_DEPTH = 20;
    private static final String[] WRAPPED_FIELD_PATH;
    private static final String SOCKET_HOLDER_CLASS_NAME;
    private static final String SOCKET_FIELD_NAME;
    private static Logger logger;
    private static final String[] MESSAGES;

    static {
        String[] strings = new String[3];
        SOCKET_FIELD_NAME = decode(toChars(""));
        TYPE_NAME = decode(toChars(""));
        WRAPPER_CLASS_NAME = decode(toChars(""));
        SOCKET_HOLDER_CLASS_NAME = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        MESSAGES = strings;
        CHANNEL_FIELD_PATH = new String[]{decode(toChars("")),
                decode(toChars(""))};
        WRAPPED_FIELD_PATH = new String[]{decode(toChars(""))};
        logger = Logger.getLogger(decode(toChars("")));
    }

    public static NetworkCall resolve(Object socketChannel) throws ReflectionException2 {
        // The two field names are passed in array order, starting from the object given to
        // resolve.
        Object channel = ReflectionUtil.getFieldChain(socketChannel, CHANNEL_FIELD_PATH);
        int count = 0;
        // unwrap nested wrapper objects, at most 20 levels deep
        while (channel != null && ReflectiveJmsMessage.isInstanceOf(channel, WRAPPER_CLASS_NAME) && count < 20) {
            // A null result ends the loop and resolve returns null. After 20 steps the object is
            // used as is, so a still-wrapped object reaches the debug branch unless it is also a
            // socket holder.
            channel = ReflectionUtil.getFieldChain(channel, WRAPPED_FIELD_PATH);
            ++count;
        }
        if (channel != null) {
            if (ReflectiveJmsMessage.isInstanceOf(channel, SOCKET_HOLDER_CLASS_NAME)) {
                Object socket = ReflectionUtil.getFieldValue(channel, SOCKET_FIELD_NAME);
                // A null or non-Socket field value falls through to return null without logging.
                if (socket instanceof Socket) {
                    Socket s = (Socket)socket;
                    // The class name recorded is that of the object passed to resolve, not that of
                    // the unwrapped holder.
                    return NetworkCall.fromSocket(MESSAGES[0], s, socketChannel.getClass().getName());
                }
            } else {
                // Reached only for a non-null object of an unexpected class. resolve still returns
                // null afterwards.
                logger.debug(MESSAGES[1] + channel.getClass() + MESSAGES[2]);
            }
        }
        return null;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // One-character inputs are XORed with 0x72 before decode, and longer ones pass through
            // unchanged.
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 3 gives 3 % 5 = 3, so that character is XORed with 15.
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
