/*
 * Resolves a service endpoint from the rules' exclude match points only. MatchPointSelector picks
 * the matching definition for the transaction. The endpoint type comes from parsing the ConfigKeys
 * key for the definition's entry point type into ServiceEndpointType. For servlet, ASP.NET, POJO
 * and POCO entry points the endpoint is named by a rendered name of the match, and no rendered
 * names means no endpoint; any other type takes the definition's own name.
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
import java.util.Set;

public class ServiceEndpointResolver2 implements ServiceEndpointResolver {
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Prefix for the debug line that prints the selected match result.
     */
    private static final String logPrefix = decode(prepare(""));

    public ServiceEndpointResolver2() {
    }

    public ServiceEndpoint resolve(ServiceEndpointMatchRules rules, TransactionContext2 tranContext, MatchPointMatcher matchPointMatcher, EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler) {


        //Try to calculate the end point from Exclude MatchPoints.
        final HashSet<String> stopList = null;
        // The selector gets a null stop list, this fresh set (not read afterwards) and null as its
        // last argument.
        Set<String> excludePointsThatWereTracked = new HashSet<String>();
        final MatchPointResult excludeMatchPointResult = MatchPointSelector.select(rules.getExcludeMatchPoints(), tranContext, matchPointMatcher, stopList, excludePointsThatWereTracked, null);

        // NO_MATCH is compared by identity as a shared result object; it and null both mean no
        // endpoint.
        if (null == excludeMatchPointResult || MatchPointSelector.NO_MATCH == excludeMatchPointResult) {
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + excludeMatchPointResult);
        }

        CustomMatchPointDefinition matchPoint = excludeMatchPointResult.getDefinition();

        ServiceEndpointType type;

        if (isSupportedEntryPoint(matchPoint.getEntryPointType())) {
            Set<String> renderedNames = excludeMatchPointResult.getRenderedNames();

            // With several rendered names, the one used is whichever the set's iterator yields
            // first.
            if (null != renderedNames && renderedNames.size() > 0) {

                TransactionEntryPointType entryPointType = matchPoint.getEntryPointType();
                String parameter = ConfigKeys.keyFor(entryPointType, entryPointType);
                type = ConfigKeys.parseEnum(ServiceEndpointType.class, parameter);

                return new ServiceEndpoint(renderedNames.iterator().next(), type);
            }
            return null;
        }

        // Type derivation matches the branch above; only the name source differs.
        TransactionEntryPointType entryPointType = matchPoint.getEntryPointType();
        final String parameter = ConfigKeys.keyFor(entryPointType, entryPointType);
        type = ConfigKeys.parseEnum(ServiceEndpointType.class, parameter);

        return new ServiceEndpoint(matchPoint.getName(), type);
    }

    /**
     * A null entry point type compares false and falls through to the definition-name branch.
     */
    private boolean isSupportedEntryPoint(TransactionEntryPointType entryPointType) {
        return entryPointType == TransactionEntryPointType.SERVLET || entryPointType == TransactionEntryPointType.ASP_DOTNET || entryPointType == TransactionEntryPointType.POJO || entryPointType == TransactionEntryPointType.POCO;
    }

	// XOR each character with a repeating five-value key
	private static String decode(char[] arr) {
		// Same position-keyed XOR scheme with this file's keys, overwriting the array and
		// returning the interned string.
		for (int i = 0; (arr.length) > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 24;
					break;
			}
			arr[i] = (char) (arr[i] ^ key);
		}
		return new String(arr).intern();
	}

	private static char[] prepare(String str) {
		// A single-character input is also XORed with 0x18 before decode.
		char[] chars = str.toCharArray();

		if(chars.length == 1){
			chars[0] = (char)(chars[0] ^ 0x18);
		}
		return chars;
	}
}
