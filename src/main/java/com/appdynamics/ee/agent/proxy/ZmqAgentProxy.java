/*
 * Starts the proxy's ZeroMQ side. start reads sizes from the config map, sets up the shared
 * executors and two bounded queues, picks TCP or directory-based addresses, binds a SUB and a
 * ROUTER socket, and schedules the tasks that drain them. SocketReceiver feeds what arrives on the
 * SUB socket into byteQueue, RequestRouter feeds ROUTER traffic into eventQueue, and further
 * listener and dispatcher tasks are added as configured. All sockets come from one static context,
 * which stop terminates. The package getters hand the queues, topic and payload to other classes,
 * and the queues stay null until start runs.
 */
package com.appdynamics.ee.agent.proxy;

import com.appdynamics.ee.agent.proxy.bootstrap.ProxyBootstrap;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.FileUtils2;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Sets up the ZeroMQ sockets and worker tasks of the agent proxy.
 */
public class ZmqAgentProxy {
    /**
     * Decoded once at class load through toMaskedChars and then decode; start reads the 17 entries
     * by index.
     */
    private static final String[] strings = {
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars(""))
    };

    static final Logger log = Logger.getLogger(decode(toMaskedChars("")));

    private static final byte[] subscribeTopic = "".getBytes();
    private static final byte[] emptyPayload = "".getBytes();
    private static ArrayBlockingQueue<byte[]> byteQueue;
    private static ArrayBlockingQueue<ProxyMessage> eventQueue;
    static final ProxyServiceBase proxyService = AgentProxyService.getInstance();
    private static final int ioThreads = 2;
    /**
     * One context with two I/O threads serves both bound sockets and every SocketListenerTask,
     * which receives it as a constructor argument.
     */
    private static final ZMQ.Context zmqContext = ZMQ.context(ioThreads);
    private static ZMQ.Socket controlSocket;
    private static ZMQ.Socket publishSocket;

    public static void start(Map<String, String> configMap) throws AgentInitException {
        // Read once, so the whole start run sees a single value even though the toggle below may
        // change shared flags.
        final int optFlag = AgentFlags.controlFlowLevel;
        System.out.println(strings[8]);

        // 3 and 5 are passed as defaults. Each value, minus one, also sets how many extra tasks
        // the loops at the end schedule.
        final int nCtrMessages = ConfigUtils.getConfigInt(configMap, strings[10], 3);
        final int logPollers = ConfigUtils.getConfigInt(configMap, strings[2], 5);
        AgentConfiguration.initExecutors(nCtrMessages, logPollers, new ConfigLogListener(log));

        String publishAddr, controlAddr;
        // Both queues are bounded ArrayBlockingQueues whose capacity is fixed here (5000 passed as
        // default), so once full they refuse or delay further elements, depending on the call
        // used.
        int realQsize = ConfigUtils.getConfigInt(configMap, strings[4], 5000);
        int majorQsize = ConfigUtils.getConfigInt(configMap, strings[0], 5000);
        byteQueue = new ArrayBlockingQueue<byte[]>(realQsize);
        eventQueue = new ArrayBlockingQueue<ProxyMessage>(majorQsize);

        // In TCP mode with optFlag 0, break addresses skips the directory setup. With a nonzero
        // optFlag the toggle flips and control falls through, so the directory addresses below
        // replace the TCP ones. Both addresses are assigned on every path that leaves the block
        // normally.
        addresses:
        {
            if (Proxy.isTcpMode()) {
                controlAddr = ProxyBootstrap.buildTcpAddress(Proxy.getMajor());
                publishAddr = ProxyBootstrap.buildTcpAddress(Proxy.getMinor());
                if (optFlag == 0) {
                    break addresses;
                }
                AgentFlags.controlFlowToggle = !AgentFlags.controlFlowToggle;
            }
            String proxyConfigDir = Proxy.getProxyConfigDir();
            // A missing config dir, or a RuntimeException from the directory check, becomes an
            // AgentInitException, so start fails with its checked exception.
            if (proxyConfigDir == null) {
                throw new AgentInitException(strings[5]);
            }

            try {
                FileUtils2.checkDirectory(new File(proxyConfigDir), true, true);
            } catch (RuntimeException re) {
                throw new AgentInitException(strings[15], re);
            }

            // Both addresses share a prefix made from table entry 16 and the directory path, and
            // differ only by the suffix entries 3 and 11.
            String prefix = strings[16] + proxyConfigDir;
            controlAddr = prefix + strings[3];
            publishAddr = prefix + strings[11];

            log.info(strings[6] + prefix + "");
        }
        log.info(strings[14] + controlAddr);
        log.info(strings[9] + publishAddr);

        // The SUB socket binds rather than connects, so publishers connect to publishAddr. A bind
        // failure aborts start with the address and the ZeroMQ error text, and subscribe then sets
        // subscribeTopic as the filter.
        publishSocket = zmqContext.socket(ZMQ.SUB);
        try {
            publishSocket.bind(publishAddr);
        } catch (ZMQException ze) {
            throw new AgentInitException(strings[13] + publishAddr + strings[7] + ze.toString());
        }
        publishSocket.subscribe(subscribeTopic);

        controlSocket = zmqContext.socket(ZMQ.ROUTER);
        // The identity is set before bind because ZeroMQ applies socket options to later bind and
        // connect calls.
        controlSocket.setIdentity(strings[1].getBytes());
        try {
            controlSocket.bind(controlAddr);
        } catch (ZMQException ze) {
            throw new AgentInitException(strings[13] + controlAddr + strings[7] + ze.toString());
        }

        // Both receivers are scheduled with zero delay only after their sockets are bound, so
        // nothing reads a socket before its bind succeeds.
        SocketReceiver subReceiver = new SocketReceiver(publishSocket, byteQueue);
        AgentConfiguration.getDispatchExecutor().schedule(subReceiver, 0L, AgentTimeUnit.MILLISECONDS);
        RequestRouter controlReceiver = new RequestRouter(controlSocket, eventQueue);
        AgentConfiguration.getRouterExecutor().schedule(controlReceiver, 0L, AgentTimeUnit.MILLISECONDS);
        // logPollers minus one listener tasks connect back to controlAddr, each named from entry
        // 12 plus its index. For example, logPollers 5 gives four tasks suffixed 0 to 3, and 1 or
        // less gives none. A nonzero optFlag stops after the first.
        for (int i = 0; i < logPollers - 1; i++) {
            SocketListenerTask asyncLog = new SocketListenerTask(zmqContext, controlAddr, strings[12] + i);
            AgentConfiguration.getRouterExecutor().schedule(asyncLog, 0L, AgentTimeUnit.MILLISECONDS);
            if (optFlag != 0) {
                break;
            }
        }

        // Likewise nCtrMessages minus one dispatchers are scheduled, so 3 gives two. With a
        // nonzero optFlag, start returns right after the first.
        for (int i = 0; i < nCtrMessages - 1; i++) {
            Runnable dispatcher = new AsyncMessageDispatcher();
            AgentConfiguration.getDispatchExecutor().schedule(dispatcher, 0L, AgentTimeUnit.MILLISECONDS);
            if (optFlag != 0) {
                return;
            }
        }
    }

    public static void stop() {
        // zmqContext is final and created at class load, so after term there is no fresh context
        // for another start.
        if (zmqContext != null) {
            zmqContext.term();
        }
    }

    /**
     * Returns null until start has run, because the queues are created there.
     */
    static ArrayBlockingQueue getEventQueue() {
        return eventQueue;
    }

    static byte[] getEmptyPayload() {
        return emptyPayload;
    }

    static ArrayBlockingQueue<byte[]> getByteQueue() {
        return byteQueue;
    }

    static byte[] getSubscribeTopic() {
        return subscribeTopic;
    }

    // First step of decoding a string table entry.
    private static char[] toMaskedChars(String s) {
        // Only a one-char input gets this extra XOR with 0x36; longer inputs pass to decode
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    // Second step of decoding a string table entry.
    private static String decode(char[] chars) {
        // Same five-key position cycle as the formatter's decode but with its own keys. It works
        // in place on the array from toMaskedChars and interns the result.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
