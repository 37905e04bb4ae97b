/*
 * Resolves a service endpoint from custom match rules. The rules' include match points are run
 * against the transaction context through MatchPointSelector, and the winning
 * CustomMatchPointDefinition supplies both the endpoint name and, through its entry point type,
 * the ServiceEndpointType. Resolution yields null when nothing matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointSelector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

import java.util.HashSet;

public class CustomMatchServiceEndpointResolver implements ServiceEndpointResolver
{
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final String debugPrefix = decode(toChars(""));

    /**
     * Only the include match points take part. The selector gets nulls and a fresh empty set for
     * its other inputs, and the entry point and interceptor handlers are not used here. The
     * endpoint is built with the extra flag set to true, which the discovery-based resolver does
     * not pass.
     */
    public ServiceEndpoint resolve(ServiceEndpointMatchRules rules, TransactionContext2 transactionContext, MatchPointMatcher matchPointMatcher, EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler)
    {
        MatchPointResult matchResult = MatchPointSelector.select(rules.getIncludeMatchPoints(), transactionContext, matchPointMatcher, null, new HashSet(), null);

        // A null result and the selector's NO_MATCH sentinel are both treated as no match, so
        // callers see null in either case.
        if( matchResult == null || MatchPointSelector.NO_MATCH == matchResult ) return null;

        if (logger.isDebugEnabled())
        {
            logger.debug(debugPrefix + matchResult);
        } 
        CustomMatchPointDefinition cmpd = matchResult.getDefinition();
        TransactionEntryPointType entryPointType = cmpd.getEntryPointType();
        // The two enums are linked by name: the entry point type becomes a config key, and that
        // key is parsed back as a ServiceEndpointType.
        String typeName = ConfigKeys.keyFor(entryPointType, entryPointType);
        ServiceEndpointType type = ConfigKeys.parseEnum(ServiceEndpointType.class, typeName);
        return new ServiceEndpoint(cmpd.getName(), type, true);
    }

    // Decodes the obfuscated string constants.
    private static char[] toChars(String s) {
        // Only a string of exactly one char is changed here, by XOR with 0x48, before decode runs.
        // Longer or empty strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed with one of five key values chosen by its index modulo 5, so the key
        // repeats every five chars. For example, index 7 uses the key for position 2, which is 93.
        // The result is interned, so equal constants share one String.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
