/*
 * Records socket reads and writes as NetworkCall entries in a store that lives for the recorder's
 * lifetime. recordRead and recordWrite first skip threads marked with SuppressionMarker. They then
 * pull a Socket out of the intercepted object through a reflected field, and finally pass it to
 * record with a read or write label. record captures the local and remote endpoints plus the given
 * detail. NetworkReporter reads and clears the store through getEntryStore.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.spi.SuppressionMarker;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.Socket;

public class SocketEventRecorder implements NetworkRecorder {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Created once and never replaced, so every call recorded by this instance accumulates here
     * until the store is cleared.
     */
    private final NetworkEntryStore entryStore = new NetworkEntryStore();

    /**
     * Each failure to find a socket ends in a debug log and records nothing. Only the label passed
     * to record differs from recordWrite.
     */
    public void recordRead(Object instance, String detail) {
        if (isSuppressed()) {
            return;
        }
        Socket socket = resolveSocket(instance);
        if (socket == null) {
            logger.debug(xorDecode(toXorChars("")));
            return;
        }
        record(xorDecode(toXorChars("")), socket, detail);
    }

    public void recordWrite(Object instance, String detail) {
        if (isSuppressed()) {
            return;
        }
        Socket socket = resolveSocket(instance);
        if (socket == null) {
            logger.debug(xorDecode(toXorChars("")));
            return;
        }
        record(xorDecode(toXorChars("")), socket, detail);
    }

    private boolean isSuppressed() {
        // Any thread whose class implements SuppressionMarker is excluded, so no socket traffic on
        // such a thread is ever recorded.
        return Thread.currentThread() instanceof SuppressionMarker;
    }

    /**
     * Reads one named field of the instance reflectively. A null instance, a reflection failure, a
     * null field value or a value that is not a Socket all yield null.
     */
    private Socket resolveSocket(Object instance) {
        if (instance == null) {
            logger.debug(xorDecode(toXorChars("")));
            return null;
        }
        Object value = null;
        try {
            value = ReflectionUtil.getFieldValue(instance, xorDecode(toXorChars("")));
        } catch (ReflectionException2 e) {
            // A reflection failure logs at error level unless the exception reports itself as
            // suppressed; in both cases value stays null and the null check below handles it.
            if (!e.isSuppressed()) {
                logger.error(xorDecode(toXorChars("")));
            }
        }
        if (value == null) {
            logger.debug(xorDecode(toXorChars("")));
            return null;
        }
        if (!(value instanceof Socket)) {
            if (logger.isDebugEnabled()) {
                logger.debug(xorDecode(toXorChars("")) + value.getClass().getName());
            }
            return null;
        }
        return (Socket) value;
    }

    /**
     * The socket must be non-null, because its addresses and ports are read without a check;
     * callers in this class ensure that through resolveSocket.
     */
    public void record(String type, Socket socket, String responseSnippet) {
        // The flag's value is taken before the work and, when toggling is enabled, written back
        // inverted afterwards, so it alternates once per recorded call.
        boolean flag = AgentFlags.socketRecordFlag;
        String localHost = SocketEventRecorder.xorDecode(SocketEventRecorder.toXorChars(""));
        InetAddress localAddress = socket.getLocalAddress();
        // A null address keeps the fallback string; otherwise InetAddress.toString gives the
        // "hostname/address" form, whose hostname part may be empty.
        if (localAddress != null) {
            localHost = localAddress.toString();
        }
        // Under java.net.Socket, getLocalPort is -1 for an unbound socket and getPort is 0 for an
        // unconnected one, and these values are stored as they are.
        int localPort = socket.getLocalPort();
        String remoteHost = xorDecode(toXorChars(""));
        InetAddress remoteAddress = socket.getInetAddress();
        if (remoteAddress != null) {
            remoteHost = remoteAddress.toString();
        }
        int remotePort = socket.getPort();
        // The format string is built only at trace level.
        if (logger.isTraceEnabled()) {
            String message = String.format(xorDecode(toXorChars("")), localHost, localPort, remoteHost, remotePort);
            logger.trace(message);
        }
        NetworkCall call = new NetworkCall(type, localHost, localPort, remoteHost, remotePort, responseSnippet);

        entryStore.add(call);

        if (AgentFlags.toggleEnabled) {
            AgentFlags.socketRecordFlag = !flag;
        }
    }

    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        // A one-character input is pre-XORed with 'i'; longer inputs go to xorDecode unchanged.
        if (chars.length == 1) {
            chars[0] ^= 'i';
        }
        return chars;
    }

    // Decodes a string obfuscated with a five-character repeating XOR key.
    private static String xorDecode(char[] cipherText) {
        // Keys repeat as 108, 16, 12, 47, 105, so index 5 uses 108 again.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 105;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }
        String input = new String(cipherText);
        return input.intern();
    }

    public NetworkEntryStore getEntryStore() {
        return entryStore;
    }
}
