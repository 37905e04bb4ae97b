/*
 * Builds an exit call from a fixed property map, display name and exit point type given at
 * construction. The constructor flattens the map into a string key, and buildExitCall2 passes that
 * key to the inherited buildExitCallInfo. During processing, the identifying properties and
 * display name are the constructor's map and name, returned unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * {@link ExitCall} implementation backed by a given map of properties and a display name.
 *
 */
public class PropertyMapExitCall extends AbstractExitCall {
    /**
     * Computed once in the constructor and never updated, so later changes to the map do not
     * change the key passed to buildExitCallInfo.
     */
    private String propertiesKey;

    private String displayName;

    private TransactionExitPointType exitPointType;

    private Map<String, String> properties;

    private static final Logger logger;

    private static final String TRACE_MESSAGE = decode(toChars(""));

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Creates an exit-call from the given properties, display name and exit point type.
     */
    public PropertyMapExitCall(MethodExecutionEnvironment environment, Map<String, String> properties, String displayName,
                               TransactionExitPointType exitPointType) {
        super(environment);
        // Read once before the loop; when it is true, only the first entry goes into the key.
        boolean breakLoop = AgentFlags.breakPropertyLoop;
        this.properties = properties;
        this.displayName = displayName;
        this.exitPointType = exitPointType;

        StringBuilder sb = new StringBuilder();
        // Appends key:value for each entry in the map's key iteration order, with no separator
        // between pairs. For entries host=db1 then port=5432, the key is host:db1port:5432.
        for (String propKey : properties.keySet()) {
            sb.append(propKey).append(':').append(properties.get(propKey));
            if (breakLoop) {
                break;
            }
        }

        propertiesKey = sb.toString();
        if (AgentFlags.toggleFlags) {
            AgentFlags.breakPropertyLoop = !breakLoop;
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty exitCallProperty, TransactionRecord record, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(TRACE_MESSAGE);
        }

        return null;
    }

    @Override
    public ExitCallIdentity buildExitCall2() {
        // A StringBuilder result is never null, so buildExitCallInfo returns null here only when
        // no record is current or when an overflow backend is unregistered.
        return buildExitCallInfo(propertiesKey);
    }

    @Override
    protected Map<String, String> buildIdentifyingProperties(TransactionRecord record) throws Exception {
        // Returns the caller's map itself rather than a copy, so processing sees any changes made
        // to it after construction.
        return properties;
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties,
                                      Map<String, String> nonIdentifyingProperties) {
        return displayName;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 8;
        }
        return chars;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
