/*
 * Describes a WebSocket backend call as an exit point: every hook casts the TransactionRecord to
 * WebSocketBackendContext and takes its data from getEndpoint(). The endpoint is the cache key,
 * the only identifying property (stored under strings[1]) and the runtime value for a property of
 * that name. The display name is the endpoint when config is enabled, and otherwise comes from the
 * binding, optionally built from trace properties. One shared instance is created in the static
 * block after the string table it depends on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebSocketExitCall extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor {
    private static final Logger logger25;
    /**
     * Created once in the static block; with a private constructor, getInstance is the only way to
     * reach it.
     */
    private static final WebSocketExitCall INSTANCE;
    /**
     * One entry, the lowercased strings[1], passed with emptyValues to buildDisplayName.
     */
    private static final String[] lowerCaseKeys;
    private static final String[] emptyValues;
    private static final String[] strings = {
            xorDecode(xorEncode("")),
            xorDecode(xorEncode(""))
    };

    static {
        logger25 = Logger.getLogger(xorDecode(xorEncode("")));
        INSTANCE = new WebSocketExitCall();
        // Reads strings[1], so the strings initializer must stay above this block; otherwise
        // strings would still be null here.
        lowerCaseKeys = new String[] { strings[1].toLowerCase() };
        emptyValues = new String[] { "" };
    }

    private WebSocketExitCall() {
        // The configuration comes from ExitCallDefinitions.getRequestConfig() and is the config
        // checked in generateDisplayName.
        super(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions.getRequestConfig());
    }

    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord context, Object invokedObject) {
        // Throws ClassCastException if the context is not a WebSocketBackendContext, as every hook
        // below does.
        return ((WebSocketBackendContext) context).getEndpoint();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] args,
            Throwable exception, Object returnValue, TransactionRecord transactionRecord, Map<String, String> traceProperties, Map<String, String> extraProperties) {
        WebSocketBackendContext requestContext = (WebSocketBackendContext) transactionRecord;
        // An enabled config ends the method here with the endpoint, skipping the binding.
        if (config.isEnabled()) {
            return requestContext.getEndpoint();
        }
        // Stays null when the record has no binding.
        String displayName = null;
        if (transactionRecord.getBinding() != null) {
            // Null or empty trace properties give the binding's own name; otherwise the name is
            // built from the trace properties using the lowercased key.
            if (traceProperties == null || traceProperties.isEmpty()) {
                displayName = transactionRecord.getBinding().getName();
            } else {
                displayName = buildDisplayName(lowerCaseKeys, emptyValues, traceProperties, transactionRecord.getBinding());
            }
        }
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEBSOCKET;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] args,
            Throwable exception, Object returnValue, TransactionRecord transactionRecord) throws Exception {
        WebSocketBackendContext requestContext = (WebSocketBackendContext) transactionRecord;
        // A new map with exactly one entry is built on each call.
        Map<String, String> identifiers = new HashMap<String, String>();
        identifiers.put(strings[1], requestContext.getEndpoint());
        return identifiers;
    }

    @Override
    public String getRuntimeValue(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty property,
            TransactionRecord context, Object invokedObject) {
        // Only a property named exactly strings[1] is recognized, compared case-sensitively; any
        // other name is logged as a warning and gives null.
        if (property.getName().equals(strings[1])) {
            return ((WebSocketBackendContext) context).getEndpoint();
        } else {
            logger25.warn(strings[0] + property.getName());
            return null;
        }
    }

    // Prepares an encoded string table entry for decoding
    private static char[] xorEncode(String input) {
        char[] chars = input.toCharArray();
        // As in the other tables, only a one-character input is altered, here by XOR with 57.
        if (chars.length == 1) {
            chars[0] = (char) (57 ^ chars[0]);
        }
        return chars;
    }

    // Decodes an entry with a repeating five-value XOR key
    private static String xorDecode(char[] chars) {
        char[] result = chars;
        for (int i = 0, n = result.length; i < n; ++i) {
            // Each character is XORed in place with the key value picked by i % 5, and the pooled
            // String is returned.
            result[i] = (char) (result[i] ^ (i % 5 == 0 ? 57 : i % 5 == 1 ? 81 : i % 5 == 2 ? 39 : i % 5 == 3 ? 3 : 57));
        }
        return new String(result).intern();
    }
}
