/*
 * Maps remote-call transaction records to backend identity for the exit-call processing inherited
 * from AbstractExitCallProcessor. The overrides that take a TransactionRecord cast it to
 * RemoteEndpointIdentity and read host, port and class name from it.
 * generateIdentifyingProperties, getIdentifyingPairs and getRuntimeValue all expose those three
 * values under the names at propertyNames indices 3, 2 and 1. generateDisplayName either builds a
 * name from them through the record's discovery rule or falls back to the record's own identifier.
 * One shared instance is created during class initialization and handed out by getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RemoteEndpointIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RemotingExitPointDelegate extends AbstractExitCallProcessor {

    /**
     * Decoded once at class load; indices 1 to 3 are the identity keys shared by the property map,
     * the pairs and getRuntimeValue, while indices 0, 4, 5 and 6 only build debug and exception
     * messages.
     */
    private static final String[] propertyNames = {decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
        decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
        decode(decodeChars(""))};

    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));

    private static final String emptyString = "";
    /**
     * Built during static initialization after propertyNames and logger are assigned but before
     * displayNameKeys and displayNameDefaults are.
     */
    private static final RemotingExitPointDelegate instance = new RemotingExitPointDelegate();

    /**
     * Paired by index with displayNameDefaults: the first key has a null default, the second has
     * its own decoded default, and the port and class-name keys default to an empty string.
     */
    private static final String[] displayNameKeys = {decode(decodeChars("")), propertyNames[3], propertyNames[2], propertyNames[1]};
    private static final String[] displayNameDefaults = new String[]{null, decode(decodeChars("")), emptyString, emptyString};

    protected RemotingExitPointDelegate() {
        this(ExitCallDefinitions.getCacheConfig());
    }

    protected RemotingExitPointDelegate(BackendDiscoveryRule backendDiscoveryRule) {
        super(backendDiscoveryRule);
    }

    public static RemotingExitPointDelegate getInstance() {
        return instance;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String invokedClassName, String method, Object[] params, Throwable thrownException, Object returnValue, TransactionRecord transactionRecord, Map<String, String> properties, Map<String, String> displayNameCache) {
        RemoteEndpointIdentity remoteEndpointIdentity = (RemoteEndpointIdentity) transactionRecord;
        BackendDiscoveryRule rule = remoteEndpointIdentity.getBinding();
        String extractedDisplayName;

        if (rule != null && config.isEnabled()) {
            extractedDisplayName = buildDisplayName(displayNameKeys, displayNameDefaults, properties, rule);
        } else {
            extractedDisplayName = remoteEndpointIdentity.buildIdentifier(invokedObject);
            if (logger.isDebugEnabled()) {
                logger.debug(propertyNames[0] + extractedDisplayName);
            }
        }

        return extractedDisplayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedClassName, String method, Object[] params, Throwable throwable, Object returnValue, TransactionRecord transactionRecord) throws Exception {
        RemoteEndpointIdentity remoteEndpointIdentity = (RemoteEndpointIdentity) transactionRecord;
        Map<String, String> propertyMap = new HashMap<String, String>();
        propertyMap.put(propertyNames[3], remoteEndpointIdentity.getHost());
        propertyMap.put(propertyNames[2], remoteEndpointIdentity.getPort());
        propertyMap.put(propertyNames[1], remoteEndpointIdentity.getClassName());

        return propertyMap;
    }

    /**
     * Reads the record the transaction monitor is currently tracking rather than one passed in, so
     * it must run while that record is a RemoteEndpointIdentity; any other record type makes the
     * cast throw.
     */
    public NameValuePair[] getIdentifyingPairs() {
        boolean b = AgentFlags.remotingFlag;
        RemoteEndpointIdentity re = (RemoteEndpointIdentity) TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        NameValuePair[] newPairs = new NameValuePair[3];
        int i = 0;

        // i advances once per pair, filling slots 0 to 2 in host, port, class-name order, with
        // each null value replaced by emptyString.
        newPairs[i++] = new NameValuePair(propertyNames[3], re.getHost() != null ? re.getHost() : emptyString);
        newPairs[i++] = new NameValuePair(propertyNames[2], re.getPort() != null ? re.getPort() : emptyString);
        newPairs[i++] = new NameValuePair(propertyNames[1], re.getClassName() != null ? re.getClassName() : emptyString);
        if (b) {
            AgentFlags.flagState = !AgentFlags.flagState;
        }
        return newPairs;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord transactionRecord, Object invokedObject) {
        RemoteEndpointIdentity re = (RemoteEndpointIdentity) transactionRecord;

        // The endpoint is resolved against the invoked object only while isResolved() reports
        // false, before any of the three values is read.
        if (!re.isResolved()) {
            re.resolveEndpoint(invokedObject);
        }

        // Names are compared in host, port, class-name order; any other name is logged at debug
        // level and rejected with IllegalStateException, so callers may only ask for those three.
        if (property.getName().equals(propertyNames[3])) {
            return re.getHost();
        }

        if (property.getName().equals(propertyNames[2])) {
            return re.getPort();
        }

        if (property.getName().equals(propertyNames[1])) {
            return re.getClassName();
        }

        logger.debug(propertyNames[6] + property.getName());
        throw new IllegalStateException(propertyNames[4] + property.getName() + propertyNames[5]);
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord transactionRecord, Object invokedObject) {
        // Uses the same buildIdentifier value as the fallback in generateDisplayName, so for one
        // record and invoked object the cache key and the unbound display name match.
        return ((RemoteEndpointIdentity) transactionRecord).buildIdentifier(invokedObject);
    }

    /**
     * A one-character input has its character XORed with 20 here, and decode then XORs index 0
     * with 57, so that character gets both keys; longer inputs pass through unchanged.
     */
    private static char[] decodeChars(String e) {
        char[] chars = e.toCharArray();

        if (chars.length == 1)
            chars[0] ^= 20;

        return chars;
    }

    // Restores an obfuscated string constant with a repeating five-key XOR
    private static String decode(char[] name) {
        int strLen = name.length;
        for (int i = 0; i < strLen; i++)
            switch (i % 5) {
                case 0:
                    name[i] ^= 57;
                    break;
                case 1:
                    name[i] ^= 117;
                    break;
                case 2:
                    name[i] ^= 89;
                    break;
                case 3:
                    name[i] ^= 97;
                    break;
                default:
                    name[i] ^= 20;
            }
        return (new String(name)).intern();
    }
}
