/*
 * Holds the host and port of a remote endpoint, read by reflection from a socket-like object, and
 * formats them into an identifier. resolveEndpoint reaches the socket's implementation and its
 * endpoint field, then compares the hash of the endpoint's class name against four precomputed
 * hashes. Two of those hashes step into an inner field and loop again; one reads an address holder
 * and one reads a URL. buildIdentifier resolves on first use, guarded by the resolved flag, then
 * joins the prefix, the host and an optional port. host, port and className are per-instance state
 * that resolution writes and the getters read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

/**
 * Transaction record that resolves the host and port of a remote endpoint through reflection and builds an
 * identifier from them. Accessing getPort()/getHost() before resolving the endpoint may return default values.
 */
public class RemoteEndpointIdentity extends TransactionRecord {
    private String host = null;
    private String port = null;
    private String className = null;
    private static final Logger LOG;
    public static final int FIRST_UNWRAP_HASH;
    public static final int SECOND_UNWRAP_HASH;
    public static final int ADDRESS_HOLDER_HASH;
    public static final int FOURTH_UNWRAP_HASH;
    public static final String PREFIX;
    private boolean resolved = false;
    private static final String[] STRINGS;

    static {
        // The four hash constants are String.hashCode values that resolveEndpoint compares against
        // endpoint.getClass().getName().hashCode().
        String[] strings = new String[11];
        PREFIX = decode(mask(""));
        strings[0] = decode(mask(""));
        strings[1] = decode(mask(""));
        strings[2] = decode(mask(""));
        strings[3] = decode(mask(""));
        strings[4] = decode(mask(""));
        strings[5] = decode(mask(""));
        strings[6] = decode(mask(""));
        strings[7] = decode(mask(""));
        strings[8] = decode(mask(""));
        strings[9] = decode(mask(""));
        strings[10] = decode(mask(""));
        STRINGS = strings;
        LOG = Logger.getLogger(decode(mask("")));
        FIRST_UNWRAP_HASH = decode(mask("")).hashCode();
        SECOND_UNWRAP_HASH = decode(mask("")).hashCode();
        ADDRESS_HOLDER_HASH = decode(mask("")).hashCode();
        FOURTH_UNWRAP_HASH = decode(mask("")).hashCode();
    }

    public RemoteEndpointIdentity(AbstractExitPointInterceptor source) {
        super(source);
    }

    public void resolveEndpoint(Object socket) {
        int debugMode = AgentFlags.modeFlag;
        // host is set to a fixed default first, so getHost and buildIdentifier see that value even
        // when the socket is null or reflection fails.
        host = STRINGS[1];
        if (socket != null) {
            try {
                // A null socket implementation skips the endpoint walk but still marks the record
                // resolved.
                Object socketImpl = ReflectionUtil.getFieldValue(socket, STRINGS[7]);
                if (socketImpl != null) {
                    boolean found = false;
                    Object endpoint = ReflectionUtil.getFieldValue(socketImpl, STRINGS[5]);
                    // className is taken before any unwrapping, so it names the outermost endpoint
                    // class, not the one finally read.
                    className = endpoint.getClass().getSimpleName();
                    // Unwrap the endpoint by its class name until a host and port can be read from it
                    while (!found) {
                        // With modeFlag 0, an endpoint matching FIRST_UNWRAP_HASH is replaced by
                        // its inner field and the loop restarts with the new class's hash. This
                        // repeats until a class matches neither unwrap hash.
                        int endpointClassHash = endpoint.getClass().getName().hashCode();

                        if (endpointClassHash == FIRST_UNWRAP_HASH) {
                            endpoint = ReflectionUtil.getFieldValue(endpoint, STRINGS[4]);
                            if (debugMode == 0) {
                                continue;
                            }
                        }

                        if (endpointClassHash == SECOND_UNWRAP_HASH) {
                            endpoint = ReflectionUtil.getFieldValue(endpoint, STRINGS[3]);
                            if (debugMode == 0) {
                                continue;
                            }
                        }

                        // The labeled block lets a matched address holder or URL skip the
                        // remaining checks and the unknown-class log. An unmatched class is only
                        // logged, which leaves host at its default and port null.
                        resolve: {
                            if (endpointClassHash == ADDRESS_HOLDER_HASH) {
                                resolveFromAddress(endpoint);
                                if (debugMode == 0) {
                                    break resolve;
                                }
                            }

                            if (endpointClassHash == FOURTH_UNWRAP_HASH) {
                                resolveFromUrl(endpoint);
                                if (debugMode == 0) {
                                    break resolve;
                                }
                            }

                            if (LOG.isDebugEnabled()) {
                                LOG.debug(STRINGS[6] + endpoint.getClass());
                            }
                        }
                        // found is set after any class that is not unwrapped, so the loop ends
                        // once a single resolution attempt has run, whether or not it succeeded.
                        found = true;
                        if (debugMode != 0) {
                            break;
                        }

                    }
                }

                // resolved becomes true only when no ReflectionException2 was thrown. After a
                // caught exception, buildIdentifier tries resolution again on its next call.
                resolved = true;


            } catch (ReflectionException2 e) {
                if (!e.isSuppressed()) {
                    LOG.error(STRINGS[2], e);
                }
            }
        }
    }

    /**
     * A URL with no explicit port reports -1, so the protocol's default port is used instead; for
     * example, an http URL without a port yields "80".
     */
    private void resolveFromUrl(Object urlObj) throws ReflectionException2 {
        URL reqUrl = (URL) ReflectionUtil.getFieldValue(urlObj, STRINGS[0]);
        host = reqUrl.getHost();
        int port = reqUrl.getPort();
        if (port == -1) {
            port = reqUrl.getDefaultPort();
        }
        this.port = String.valueOf(port);
    }


    /**
     * The host is replaced only when the InetAddress is present, and the default stays otherwise.
     * getHostName may perform a reverse lookup. The port is the string form of the port field.
     */
    private void resolveFromAddress(Object addressHolder) throws ReflectionException2 {
        Object address = ReflectionUtil.getFieldValue(addressHolder, STRINGS[8]);
        InetAddress inetAddress = (InetAddress) ReflectionUtil.getFieldValue(address, STRINGS[9]);
        if (inetAddress != null) {
            host = inetAddress.getHostName();
        }
        Object portObj = ReflectionUtil.getFieldValue(address, STRINGS[10]);
        port = portObj.toString();
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Resolution is skipped once it has succeeded. The builder is presized to the prefix plus the
     * host, plus the port length and one more when a port is known; for example, host length 9 and
     * port "8080" give the prefix length plus 14.
     */
    public String buildIdentifier(Object socket) {
        int modeFlag = AgentFlags.modeFlag;
        if (!resolved) {
            resolveEndpoint(socket);
        }

        int calculatedLength = PREFIX.length() + host.length();
        if (port != null) {
            calculatedLength += port.length() + 1;
        }
        StringBuilder sb = new StringBuilder(calculatedLength);
        sb.append(PREFIX).append(host);

        if (port != null) {
            sb.append("").append(port);
        }
        String identifier =sb.toString();
        // When modeFlag is non-zero, every call flips the shared AgentFlags.toggleFlag.
        if (modeFlag != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
        return identifier;
    }

    // Strings shorter than two characters get an extra mask on their first character
    private static char[] mask(String s) {
        // Only a length of exactly one is altered; an empty string passes through unchanged.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x71;
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, rewriting the array
     * in place, and interns the result.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 113;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
};
