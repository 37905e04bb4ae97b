/*
 * Holds the per-call Cassandra endpoint data that the CQL exit-call resolver reads. The
 * constructor stores the statement and, unless the interceptor is a response interceptor, a
 * cluster name read from the cluster object. readSocketAddress and setHostObject fill in host,
 * port and the host object; until readSocketAddress sees a recognised address, host and port keep
 * their initial defaults. Rack and data center are fetched by reflection from the host object, and
 * keyspace from the statement, only when asked, and each returns null when that object is missing
 * or reflection fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CQLRemotingCurrentExitCall extends ACassandraCurrentExitCall {

    /**
     * Instance initializers run after the static K table is built, so K[5] is already decoded here
     * even though K is declared further down.
     */
    private String host = K[5];
    private Object hostObject;
    private Object statement;
    private String port = AbstractMatchPointRegistrar.NULL_SLOT;
    private String clusterName = null;

    private static final String[] K = new String[]{
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
    };

    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));

    public CQLRemotingCurrentExitCall(AbstractExitPointInterceptor abstractExitPointInterceptor, Object clusterObject, Object statementObject) {
        super(abstractExitPointInterceptor);
        boolean flag = AgentFlags.cqlFlag;

        // Response interceptors carry no cluster to read the name from
        if (null != clusterObject && !abstractExitPointInterceptor.getClass().equals(CQLRemotingResponseExitInterceptor.class)) {
            clusterName = AbstractMatchPointRegistrar.readStringField(clusterObject, logger);
        }

        this.statement = statementObject;
        if (flag) AgentFlags.flagState = !AgentFlags.flagState;
    }

    /**
     * Leaves statement null, so getKeyspace returns null for calls built this way.
     */
    public CQLRemotingCurrentExitCall(AbstractExitPointInterceptor abstractExitPointInterceptor, Object clusterObject) {
        this(abstractExitPointInterceptor, clusterObject, null);
    }

    public void setHostObject(Object hostObject) {
        this.hostObject = hostObject;
    }

    /**
     * A null address returns at once and keeps the current values; otherwise the checks are
     * independent, not else-if, so a later matching branch overwrites host set by an earlier one.
     */
    public void readSocketAddress(Object socketAddressObject, boolean readPort) {
        if (null == socketAddressObject) return;

        if (socketAddressObject.getClass().getName().equals(K[11]))
            host = K[10];
        if (socketAddressObject.getClass().getName().equals(K[8]))
            host = K[9];

        // getClass().equals excludes subclasses of InetSocketAddress, while the InetAddress check
        // below uses instanceof and so covers Inet4Address and Inet6Address.
        if (socketAddressObject.getClass().equals(InetSocketAddress.class)) {
            InetSocketAddress socketAddress = (InetSocketAddress) socketAddressObject;
            host = socketAddress.getHostName();
            // Port changes only for an InetSocketAddress and only when readPort is true; in every
            // other case the previous port stays.
            if (readPort) {
                port = Integer.toString(socketAddress.getPort());
            }
        }

        if (socketAddressObject instanceof InetAddress) {
            InetAddress inetAddress = (InetAddress) socketAddressObject;
            host = inetAddress.getHostName();
        }
    }

    public Object getStatement() {
        return statement;
    }

    @Override
    public String toString() {
        // K[0] is the format pattern, filled with host, port and cluster name in that order.
        return String.format(K[0],
                host, port, clusterName);
    }

    @Override
    public String getRack() {
        try {
            if (null == hostObject)
                return null;
            // String.valueOf turns a null result into the text "null" rather than null, unlike
            // getKeyspace.
            return String.valueOf(ReflectionUtil.invokeMethod(hostObject, K[1]));
        } catch (ReflectionException2 re) {
            // Suppressed reflection errors are not logged; either way the method falls through to
            // return null.
            if (!re.isSuppressed())
                logger.warn(K[2], re);
        }
        return null;
    }

    @Override
    public String getDataCenter() {
        try {
            if (null == hostObject)
                return null;
            return String.valueOf(ReflectionUtil.invokeMethod(hostObject, K[4]));
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed())
                logger.warn(K[3], re);
        }
        return null;
    }

    @Override
    public String getKeyspace() {
        try {
            if (null == statement)
                return null;
            final Object field = ReflectionUtil.invokeMethod(statement, K[7]);
            // A null keyspace from the statement stays null instead of becoming the text "null".
            return null == field ? null : String.valueOf(field);
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed())
                logger.warn(K[6], re);
        }
        return null;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getClusterName() {
        return clusterName;
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // String concatenation writes a null clusterName as the text null, so host h1 with no
        // cluster name gives the key "h1null".
        return host + clusterName;
    }

    private static char[] decodeChars(String sExSChar) {
        char[] sExcharChars = sExSChar.toCharArray();
        // A one-character input is XORed with 60 here and then with 48 at index 0 in decode;
        // longer inputs pass through unchanged.
        if (sExcharChars.length == 1) sExcharChars[0] ^= 60;
        return sExcharChars;
    }

    // Restores an obfuscated string constant with a repeating five-key XOR
    private static String decode(char[] charStr) {
        int strLen = charStr.length;
        // Keys cycle by b % 5 through 48, 64, 83, 9, 60, so index 5 wraps back to 48; the array is
        // overwritten in place.
        for (int b = 0; b < strLen; b++)
            switch (b % 5) {
                case 0:
                    charStr[b] ^= 48;
                    break;
                case 1:
                    charStr[b] ^= 64;
                    break;
                case 2:
                    charStr[b] ^= 83;
                    break;
                case 3:
                    charStr[b] ^= 9;
                    break;
                default:
                    charStr[b] ^= 60;
            }
        return (new String(charStr)).intern();
    }
}
