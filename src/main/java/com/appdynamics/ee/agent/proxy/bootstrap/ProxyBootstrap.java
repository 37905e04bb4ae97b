/*
 * Runs a ZeroMQ reply endpoint that receives start-node requests and turns them into agent
 * configuration for a proxy. Callers first call initialize to fix the base directory and a random
 * work directory, optionally setPort to switch from an IPC address under that base directory to
 * TCP, then start, which binds the one shared REP socket and launches handler threads on it.
 * Handlers use buildProperties and configureAgent: with a port set each agent gets a request and a
 * reporting port, otherwise its own numbered work directory. The text of messages, property keys
 * and addresses comes from a table decoded once during class initialization.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;

import com.appdynamics.ee.agent.proxy.ConfigUtils;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.util.FileUtils2;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;

public class ProxyBootstrap {
	
	static final Logger logger;
	private static final byte[] emptyBytes;
	
	/**
	 * Used twice: as the I/O thread count of the ZeroMQ context and as the default handler thread
	 * count in start.
	 */
	private static final int ioThreadCount = 1;
	
	private static final Context context;
	/**
	 * Null until start runs, which is why stop checks it before closing.
	 */
	private static Socket socket;
	
	/**
	 * Counts the per-agent directories handed out; atomic because several handler threads may ask
	 * at once.
	 */
	private static AtomicInteger counter;
	private static String baseDirectory;
	private static String workDirectory;
	/**
	 * Zero, the default, means no port was set and the IPC address is used; setPort never stores
	 * zero.
	 */
	private static int port;

    // Prefix and suffix of the IPC address used when no port is set (default)
    private static final String ipcAddressPrefix;
    private static final String ipcAddressSuffix;

    // Address prefix used when a port is set; the port is appended to it.
    private static final String tcpAddressPrefix;

    public static void setPort(int port) throws IllegalArgumentException {
        // Only non-privileged ports are accepted, so setPort(80) throws while setPort(8090) stores
        // 8090.
        if (port >= 1024 && port <= 65535) {
            ProxyBootstrap.port = port;
        } else {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    public static String buildTcpAddress(int port) {
        // The port is appended as decimal text, so 8090 yields the prefix followed by "8090".
        return tcpAddressPrefix + port;
    }

    public static boolean isPortSet() {
        return port != 0;
    }

    /**
	 * Initializes the proxy component. Note that the actual proxying of events
	 * is not started yet, that must be done with {@link #start(Properties)}.
	 */
    public static void initialize(String mountPath) throws IOException {
        // Must run before start: the IPC address and its directory are built from baseDirectory,
        // and nextWorkDirectory builds on workDirectory.
        baseDirectory = mountPath;

        Random rand = new Random();
        long l = rand.nextLong();
        // A random number in the name keeps separate runs under the same mount path from sharing a
        // work directory.
        workDirectory = mountPath + File.separatorChar + strings[42] + Math.abs(l);
        ConfigUtils.prepareDirectory(workDirectory);

        logger.info(strings[43] + workDirectory);
    }

    public static void start(Properties props) throws AgentInitException {
        logger.info(strings[35]);

        // The handler thread count comes from the properties and falls back to ioThreadCount,
        // which is one.
        int threadCount = ConfigUtils.getPropertyInt(props, strings[37],
                                                     ioThreadCount);
        AgentConfiguration.initialize(threadCount, new ConfigLogListener(logger));

        // Initialize and bind the socket
        String address = isPortSet() ? buildTcpAddress(port)
            : (ipcAddressPrefix + baseDirectory + ipcAddressSuffix);

        // Only the IPC address lives on the file system, so the base directory is ensured only
        // when no port is set; a failure is logged and rethrown as AgentInitException.
        if (!isPortSet()) {
            try {
                FileUtils2.ensureDirectory(new File(baseDirectory), true, true);
            } catch (RuntimeException e) {
                String errmsg = strings[39];
                logger.error(errmsg);
                throw new AgentInitException(errmsg, e);
            }
        }

        socket = context.socket(ZMQ.REP);

        // The identity is set before bind, while the socket is still unbound.
        socket.setIdentity(strings[36].getBytes());

        try {
            // A bind failure, for example a port already in use, is reported with the address in
            // the message so start fails instead of running without a listener.
            socket.bind(address);
        } catch (ZMQException ex) {
            throw new AgentInitException(strings[41] + address + strings[40]
                                         + ex.toString());
        }

        logger.info(strings[38] + address);

        // Loads the protobuf classes before the handler threads start.
        try {
            // Parsing an empty request once loads the protobuf classes on this thread; any failure
            // here is ignored because it only serves as warm-up.
            StartNodeRequest.parseFrom(StartNodeRequest
                                       .newBuilder()
                                       .build()
                                       .toByteArray());
        } catch (Exception e) {
            // ignore
        }

        // Create and start the threads
        for (int i = 0; i < threadCount; ++i) {
            // Every handler thread receives the same socket, so all requests arrive through one
            // bound endpoint.
            new Thread(new StartNodeRequestHandler(socket)).start();
        }
    }

    public static void stop() {
        if (socket != null) {
            // The socket is closed before the context is terminated, because ZeroMQ's term waits
            // until the context's sockets are closed.
            socket.close();
        }
        if (context != null) {
            context.term();
        }
    }

	public static Properties buildProperties(StartNodeRequest req)
			throws AgentInitException {
		// Values are stored as strings, so numbers and the SSL flag are converted with toString.
		Properties props = new Properties();

		// Mandatory
		props.put(strings[5], req.getControllerHost());
		props.put(strings[12], Integer.toString(req.getControllerPort()));
		props.put(strings[16], req.getAppName());
		props.put(strings[9], req.getTierName());
		props.put(strings[6], req.getNodeName());
		props.put(strings[2], Boolean.toString(req.getSslEnabled()));

		// Optional
		if (req.hasLogsDir()) {
			props.put(strings[14], req.getLogsDir());
		}

		if (req.hasAccountName()) {
			// The access key is copied only together with an account name; a key without a name is
			// dropped.
			props.put(strings[15], req.getAccountName());
			if (req.hasAccountAccessKey()) {
				props.put(strings[10], req.getAccountAccessKey());
			}
		}

		if (req.hasHttpProxyHost()) {
			// The proxy port, user and password file are copied only when a proxy host is present.
			props.put(strings[1], req.getHttpProxyHost());
			props.put(strings[11], Integer.toString(req.getHttpProxyPort()));
			if (req.hasHttpProxyUser()) {
				props.put(strings[3], req.getHttpProxyUser());
			}
			if (req.hasHttpProxyPasswordFile()) {
				props.put(strings[13], req.getHttpProxyPasswordFile());
			}
		}

		// with a port set, the request and reporting ports are required
		if (isPortSet()) {
			// fail fast if either of them is missing
			if (!req.hasRequestPort() || !req.hasReportingPort()) {
				// In TCP mode a request lacking either port is rejected here, before
				// configureAgent would fail on the missing property.
				throw new AgentInitException(strings[4]);
			}

			props.put(strings[7], Integer.toString(req.getRequestPort()));
			props.put(strings[8], Integer.toString(req.getReportingPort()));
		}

		return props;
	}

    private static void setSystemProperties(StartNodeRequest req) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[28]);
        }

        // Mirrors buildProperties field by field into JVM system properties under a separate set
        // of keys, with the same optional-field rules but without the port check.
        System.setProperty(strings[27], req.getControllerHost());
        System.setProperty(strings[33], Integer.toString(req.getControllerPort()));
        System.setProperty(strings[22], req.getAppName());
        System.setProperty(strings[31], req.getTierName());
        System.setProperty(strings[23], req.getNodeName());
        System.setProperty(strings[29], Boolean.toString(req.getSslEnabled()));

        if (req.hasLogsDir()) {
            System.setProperty(strings[30], req.getLogsDir());
        }

        if (req.hasAccountName()) {
            System.setProperty(strings[32], req.getAccountName());
            if (req.hasAccountAccessKey()) {
                System.setProperty(strings[26], req.getAccountAccessKey());
            }
        }

        if (req.hasHttpProxyHost()) {
            System.setProperty(strings[25], req.getHttpProxyHost());
            System.setProperty(strings[24], Integer.toString(req.getHttpProxyPort()));
            if (req.hasHttpProxyUser()) {
                System.setProperty(strings[34], req.getHttpProxyUser());
            }
            if (req.hasHttpProxyPasswordFile()) {
                System.setProperty(strings[21], req.getHttpProxyPasswordFile());
            }
        }
    }

    private static int parsePort(Properties props, String name) throws AgentInitException {
      // A missing property, a non-numeric value and a value outside 1024..65535 each raise
      // AgentInitException naming the property; "9001" returns 9001 and "80" is rejected.
      String value = props.getProperty(name);
      if (value == null) {
        throw new AgentInitException(strings[20] + name);
      }

      int port;
      try {
        port = Integer.parseInt(value);
      } catch (NumberFormatException e) {
       	throw new AgentInitException(strings[18] + name + strings[17] + value);
      }

      if (port < 1024 || port > 65535) {
        throw new AgentInitException(strings[18] + name + strings[19]);
      }

      return port;
    }

    public static void configureAgent(ProxyAgent agent, Properties props)
            throws AgentInitException, IOException {
        if (isPortSet()) {
            // Reads back the two ports that buildProperties stored under the same keys when a port
            // was set.
            int requestId = parsePort(props, strings[7]);
            int reportingId = parsePort(props, strings[8]);
            agent.setIds(requestId, reportingId);
        } else {
            // Without a port, each agent is instead keyed by a fresh directory of its own.
            agent.setAgentKey(nextWorkDirectory());
        }
    }

    private static String nextWorkDirectory() throws IOException {
        // The counter starts at zero, so successive calls give workDirectory/1, workDirectory/2
        // and so on, each created before being returned.
        String dirname = workDirectory + File.separatorChar + "" //$NON-NLS-1$
                         + counter.incrementAndGet();
        ConfigUtils.prepareDirectory(dirname);
        return dirname;
    }

	/* Package */static byte[] getEmptyBytes() {
		// Returns the single shared zero-length array rather than a new one per call.
		return emptyBytes;
	}
	private static final String[] strings;

	static {
		// The strings table must be filled before any method that reads it runs; class
		// initialization guarantees this before setPort or start can be called.
		ipcAddressPrefix = xorToString(xorToChars(""));
		ipcAddressSuffix = xorToString(xorToChars(""));
		tcpAddressPrefix = xorToString(xorToChars(""));

		String[] strings0 = new String[44];
		strings0[0] = xorToString(xorToChars(""));
		strings0[1] = xorToString(xorToChars(""));
		strings0[2] = xorToString(xorToChars(""));
		strings0[3] = xorToString(xorToChars(""));
		strings0[4] = xorToString(xorToChars(""));
		strings0[5] = xorToString(xorToChars(""));
		strings0[6] = xorToString(xorToChars(""));
		strings0[7] = xorToString(xorToChars(""));
		strings0[8] = xorToString(xorToChars(""));
		strings0[9] = xorToString(xorToChars(""));
		strings0[10] = xorToString(xorToChars(""));
		strings0[11] = xorToString(xorToChars(""));
		strings0[12] = xorToString(xorToChars(""));
		strings0[13] = xorToString(xorToChars(""));
		strings0[14] = xorToString(xorToChars(""));
		strings0[15] = xorToString(xorToChars(""));
		strings0[16] = xorToString(xorToChars(""));
		strings0[17] = xorToString(xorToChars(""));
		strings0[18] = xorToString(xorToChars(""));
		strings0[19] = xorToString(xorToChars(""));
		strings0[20] = xorToString(xorToChars(""));
		strings0[21] = xorToString(xorToChars(""));
		strings0[22] = xorToString(xorToChars(""));
		strings0[23] = xorToString(xorToChars(""));
		strings0[24] = xorToString(xorToChars(""));
		strings0[25] = xorToString(xorToChars(""));
		strings0[26] = xorToString(xorToChars(""));
		strings0[27] = xorToString(xorToChars(""));
		strings0[28] = xorToString(xorToChars(""));
		strings0[29] = xorToString(xorToChars(""));
		strings0[30] = xorToString(xorToChars(""));
		strings0[31] = xorToString(xorToChars(""));
		strings0[32] = xorToString(xorToChars(""));
		strings0[33] = xorToString(xorToChars(""));
		strings0[34] = xorToString(xorToChars(""));
		strings0[35] = xorToString(xorToChars(""));
		strings0[36] = xorToString(xorToChars(""));
		strings0[37] = xorToString(xorToChars(""));
		strings0[38] = xorToString(xorToChars(""));
		strings0[39] = xorToString(xorToChars(""));
		strings0[40] = xorToString(xorToChars(""));
		strings0[41] = xorToString(xorToChars(""));
		strings0[42] = xorToString(xorToChars(""));
		strings0[43] = xorToString(xorToChars(""));
		strings = strings0;

		logger = Logger.getLogger(xorToString(xorToChars("")));
		emptyBytes = "".getBytes();
		// The context is created once for the class; stop terminates it.
		context = ZMQ.context(ioThreadCount);
		counter = new AtomicInteger(0);
	}
	
	private static char[] xorToChars(String p) {
		   char[] s = p.toCharArray();
		   // A single-character input gets an extra XOR with 32 before xorToString applies its
		   // positional key.
		   if(s.length == 1) {
		       s[0]^=32;
		   }
		   return s;
	}

    private static String xorToString(char[] s) {
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5,
        // 10 share one key and position 7 uses the key for remainder 2; the array is changed in
        // place.
        for (int i = 0, len = s.length; i < len; i++) {
            char m;
            switch (i % 5) {
                case 0:
                    m = 50;
                    break;
                case 1:
                    m = 110;
                    break;
                case 2:
                    m = 41;
                    break;
                case 3:
                    m = 28;
                    break;
                default:
                    m = 32;
            }

            s[i] ^= m;
        }

        // Interning makes equal decoded strings share one instance.
        return new String(s).intern();
    }
}
