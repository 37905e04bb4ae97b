/*
 * Single shared exit-call processor that reads everything from the HttpExitCallInfo carried by an
 * HttpExitCall record. generateIdentifyingProperties maps every HTTPExitCallConstants value to its
 * config key and value. getRuntimeValue goes the other way, from a rule property's name through a
 * key to one value. The display name and cache key are both host:port. Records of any other type
 * yield null or an empty map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.util.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the backend of an HTTP exit call ({@link HttpExitCall}) under the HTTP backend discovery rule: its
 * identifying properties are the host, port, URI and query string the call went to, and the backend is named
 * host:port.
 */
public final class HttpExitCallMetadataFactory extends AbstractExitCallProcessor {

    /**
     * Created eagerly at class load with the HTTP config from ExitCallDefinitions, so every caller
     * of createMetadata shares this one instance and its state.
     */
    private static final HttpExitCallMetadataFactory INSTANCE = new HttpExitCallMetadataFactory();

    private HttpExitCallMetadataFactory() {
        super(ExitCallDefinitions.getHttpConfig());
    }

    /** The node's HTTP backend resolver (configured with the controller's HTTP rules through configure()). */
    public static HttpExitCallMetadataFactory createMetadata() {
        return INSTANCE;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object invokedObject) {
        HttpExitCallInfo info = infoOf(record);
        // Host api.example with port 8443 gives api.example:8443; a null host gives null:8443,
        // because of string concatenation.
        return info == null ? null : info.getHost() + ':' + info.getPort();
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                         Throwable thrown, Object returnValue, TransactionRecord record,
                                         Map<String, String> identifyingProperties, Map<String, String> extraProperties) {
        // Uses the cache key as the display name, so every call to the same host and port shows
        // under one backend name.
        return getOldFashionedCacheKey(record, invokedObject);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] params, Throwable thrown, Object returnValue,
                                                                TransactionRecord record) {
        HttpExitCallInfo info = infoOf(record);
        // A new map on every call, left empty when the record carries no HTTP info.
        Map<String, String> properties = new HashMap<String, String>();
        if (info != null) {
            for (HTTPExitCallConstants property : HTTPExitCallConstants.values()) {
                // Each constant is keyed by ConfigKeys.keyFor(property, property), the same form
                // getRuntimeValue compares against, so the two methods must keep using that form
                // together.
                properties.put(ConfigKeys.keyFor(property, property), valueOf(property, info));
            }
        }
        return properties;
    }

    /** The value of a property of the rule, by the property key the HTTP rule maps its name to. */
    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object invokedObject) {
        HttpExitCallInfo info = infoOf(record);
        // The rule property's name is translated through ExitCallDefinitions.httpProperties; a
        // name missing from that map yields null.
        String key = ExitCallDefinitions.httpProperties.get(property.getName());
        if (info == null || key == null) {
            return null;
        }
        // Linear search for the constant whose key equals the translated key; no match gives null.
        for (HTTPExitCallConstants constant : HTTPExitCallConstants.values()) {
            if (key.equals(ConfigKeys.keyFor(constant, constant))) {
                return valueOf(constant, info);
            }
        }
        return null;
    }

    private static String valueOf(HTTPExitCallConstants property, HttpExitCallInfo info) {
        switch (property) {
            case HOST:
                return info.getHost();
            case PORT:
                return String.valueOf(info.getPort());
            case URI:
                return info.getPath();
            // Every constant other than HOST, PORT and URI reads the query string.
            default:
                return info.getExtraValue();
        }
    }

    private static HttpExitCallInfo infoOf(TransactionRecord record) {
        // Null for any record that is not an HttpExitCall, which the public methods turn into null
        // or an empty map.
        return record instanceof HttpExitCall ? ((HttpExitCall) record).getInfo() : null;
    }
}
