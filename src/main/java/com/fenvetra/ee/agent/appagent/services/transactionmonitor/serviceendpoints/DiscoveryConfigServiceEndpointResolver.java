/*
 * Resolves a service endpoint by discovery. It walks the rules' match configs in order and asks
 * the interceptor handler to apply each enabled config's naming config to the transaction. The
 * first non-null name, together with that config's entry point type, becomes the endpoint. If no
 * config yields a name, the result is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

import java.util.Iterator;

public class DiscoveryConfigServiceEndpointResolver
implements ServiceEndpointResolver {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Upper bound on an endpoint name's length; longer names are shortened before the endpoint is
     * built.
     */
    private static final int MAX_NAME_LENGTH = 100;
    private static final String debugPrefix =  decode(toChars(""));

    /**
     * Config order matters because the first config that produces a name wins and later configs
     * are not consulted. Each element is cast to ServiceEndpointMatchConfig, so the collection
     * must hold only that type.
     */
    public ServiceEndpoint resolve(ServiceEndpointMatchRules rules, TransactionContext2 transactionContext, MatchPointMatcher matchPointMatcher, EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler) {
        int i = AgentFlags.guardFlag ? 1 : 0;
        Iterator iterator = rules.getMatchConfigs().iterator();
        ServiceEndpointMatchConfig config;
        while (iterator.hasNext()) {
            config = (ServiceEndpointMatchConfig)iterator.next();
            // Discovery must be enabled both on the config and on the entry point handler. The
            // handler check does not depend on the config, so when it is off no config can match
            // and the method returns null.
            if (config.isEnabled() && entryPointHandler.isDiscoveryEnabled()) {
                // An enabled config must carry a non-null discovery config, or this line throws a
                // NullPointerException.
                String name = interceptorHandler.applyNamingConfig(transactionContext, config.getDiscoveryConfig().getNamingConfig(), entryPointHandler);

                if (logger.isDebugEnabled()) {
                    logger.debug(debugPrefix + name);
                }

                // A null name builds no endpoint. The next config is tried unless the guard flag
                // check below ends the loop.
                if (name != null) {
                    if (name.length() > MAX_NAME_LENGTH) name = name.substring(0, MAX_NAME_LENGTH - 1);
                    TransactionEntryPointType entryPointType = config.getEntryPointType();
                    // Same key-and-parse mapping from entry point type to ServiceEndpointType as
                    // the custom match resolver uses.
                    String typeName = ConfigKeys.keyFor(entryPointType, entryPointType);
                    ServiceEndpointType type = ConfigKeys.parseEnum(ServiceEndpointType.class, typeName);
                    return new ServiceEndpoint(name, type);
                }
            } if (i != 0)
                break;
        }
        return null;
    }

    // Decodes the obfuscated string constants.
    private static char[] toChars(String s) {
        // Only a one-char string is changed here, by XOR with 2, before decode runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed with a key picked by index modulo 5: 70, 43, 40, 18, then 2,
        // repeating. The decoded String is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
