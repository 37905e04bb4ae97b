/*
 * Decides whether a captured HTTP request, seen as HttpRequestData, fits a servlet match rule, and
 * names the transaction from the rule's properties. matchRequest runs a fixed chain of
 * per-criterion checks. Each check can veto by returning false, and each sets a shared Flag when a
 * criterion present in the rule succeeds. A request matches only if no check vetoes and at least
 * one check set the flag. When the rule also asks for redirect handling or a method or payload
 * split, matchRequest starts a servlet transaction itself and reports no match;
 * AgentFlags.alternateFlow changes loop and switch behavior throughout.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExcludableUriNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.RequestNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServletMatcher implements MatchPointMatcher, MatchPointListener
{
    /**
     * Built once in the static initializer and read by fixed index: entries 0, 5, 6 and 7 are
     * compared against rule or request values, and the rest prefix log messages, so reordering
     * entries changes both matching and logging.
     */
    private static final String[] encodedStrings;
    /**
     * Consulted first in matchRequest, so an excluded URL never matches, whatever the rule says.
     */
    private final ExcludableUriNaming namingScheme;
    /**
     * Used only by resolveName to build a transaction name from rule properties.
     */
    private final RequestNameResolver paramNamingScheme;
    /**
     * Not final because isSplitEnabled and matchesRedirectRule fill it from
     * TransactionMonitorService3 when the constructor received null.
     */
    private TransactionMonitor agentConfig;

    /**
     * Builds both naming helpers from the same monitor, so exclusion and naming follow one
     * configuration.
     */
    public ServletMatcher(TransactionMonitor agentConfig)
    {
        this.agentConfig = agentConfig;
        namingScheme = new ExcludableUriNaming(agentConfig);
        paramNamingScheme = new RequestNameResolver(agentConfig);
    }

    /**
     * Accepts ready-made naming helpers instead of building them from agentConfig.
     */
    public ServletMatcher(TransactionMonitor agentConfig, ExcludableUriNaming namingScheme, RequestNameResolver paramNamingScheme)
    {
        this.agentConfig = agentConfig;
        this.namingScheme = namingScheme;
        this.paramNamingScheme = paramNamingScheme;
    }

    /**
     * The casts sit outside the try in matchRequest, so a context or rule of another type throws
     * ClassCastException to the caller instead of yielding false.
     */
    public boolean matches(TransactionContext2 context, IMatchPointRule rule, String ruleName, boolean resolveBackendRequired)
    {
        return matchRequest((HttpRequestData) context, (ServletMatchRule) rule, ruleName);
    }

    public boolean matchRequest(HttpRequestData data, ServletMatchRule rule, String ruleName)
    {
        // These static flags are shared by every instance and refreshed on each call, so a change
        // of log level takes effect on the next request.
        debugEnabled = log.isDebugEnabled();
        traceEnabled = log.isTraceEnabled();
        Flag match = new Flag(false);
        try {
            // Exclusion is tested before any criterion, so an excluded URL cannot be rescued by a
            // matching rule.
            if (namingScheme.isExcluded(data.getRequestUrl())) {
                return false;
            }
            // The checks short-circuit in this order, so a veto skips every later check together
            // with its logging and side effects.
            if (!matchClassName(data, rule, match)) {
                return false;
            }
            if (!matchServletName(data, rule, match)) {
                return false;
            }
            if (!matchUri(data, rule, match)) {
                return false;
            }
            if (!matchHttpMethod(data, rule, match)) {
                return false;
            }
            if (!matchHost(data, rule, match)) {
                return false;
            }
            if (!matchPort(data, rule, match)) {
                return false;
            }
            if (!matchParameters(data, rule, match)) {
                return false;
            }
            if (!matchCookies(data, rule, match)) {
                return false;
            }
            if (!matchHeaders(data, rule, match)) {
                return false;
            }
            // Example: a rule with only uri "/a" and a request for "/a" passes every check, and
            // only matchUri sets the flag, so execution continues.
            if (!match.get()) {
                return false;
            }
            // Both are computed before any transaction starts; matchesRedirectRule may mark the
            // request data as a side effect.
            boolean redirectEnabled = matchesRedirectRule(data, rule);
            boolean splitEnabled = isSplitEnabled(rule);
            if (redirectEnabled || splitEnabled) {
                // Flagged requests start with the request data attached; under alternateFlow the
                // variant without request data is started as well, so two starts happen.
                if (data.isFlagged()) {
                    ServletEntryPointDetector.startServletTransactionWithRequest(agentConfig, rule, ruleName, redirectEnabled, data);
                    if (AgentFlags.alternateFlow) {
                        ServletEntryPointDetector.startServletTransaction(agentConfig, rule, ruleName, redirectEnabled);
                    }
                } else {
                    ServletEntryPointDetector.startServletTransaction(agentConfig, rule, ruleName, redirectEnabled);
                }
                if (debugEnabled) {
                    if (rule.getXmlJavaBindingConfig() != null) {
                        log.debug(encodedStrings[30] + rule.getXmlJavaBindingConfig());
                    }
                    if (rule.getXpathExpressionConfig() != null) {
                        log.debug(encodedStrings[31] + CollectionUtils2.toDisplayString(rule.getXpathExpressionConfig()));
                    }
                    if (rule.getMethodSplitConfig() != null) {
                        log.debug(encodedStrings[29] + rule.getMethodSplitConfig());
                    }
                }
                // The matched rule has already started its own transaction here, so the caller is
                // told there is no match.
                return false;
            }
        } catch (Exception e) {
            if (debugEnabled) {
                log.debug(encodedStrings[32], e);
            }
            return false;
        }
        return match.get();
    }

    /**
     * A null class-name pattern means the rule has no such criterion. Otherwise the pattern is
     * tested against data.getCookieName().
     */
    private boolean matchClassName(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getClassName() != null) {
            if (!rule.getClassName().matchString(data.getCookieName())) {
                if (traceEnabled) {
                    log.trace(encodedStrings[2] + rule.getClassName() + encodedStrings[1] + data.getCookieName());
                }
                return false;
            }
            match.set(true);
            if (traceEnabled) {
                log.trace(encodedStrings[3] + data.getCookieName());
            }
            // Registers the SERVLET call type as soon as this criterion passes, even if a later
            // check vetoes the request.
            TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(data.getCookieName(), CallType.SERVLET, encodedStrings[4] + data.getRequestName());
        }
        return true;
    }

    /**
     * Tests the rule's servlet-name pattern against data.getRequestName(); a null pattern leaves
     * both the result and the flag untouched.
     */
    private boolean matchServletName(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getServletName() != null) {
            if (debugEnabled) {
                log.debug(encodedStrings[23] + rule.getServletName().getMatchPattern() + encodedStrings[9] + data.getRequestName());
            }
            if (!rule.getServletName().matchString(data.getRequestName())) {
                if (debugEnabled) {
                    log.debug(encodedStrings[25] + rule.getServletName().getMatchPattern());
                }
                return false;
            }
            match.set(true);
            if (debugEnabled) {
                log.debug(encodedStrings[24] + data.getRequestName());
            }
        }
        return true;
    }

    /**
     * Tests the rule's URI pattern against data.getRequestUrl(), the same value used for the
     * exclusion test in matchRequest.
     */
    private boolean matchUri(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getUri() != null) {
            if (debugEnabled) {
                log.debug(encodedStrings[11] + rule.getUri().getMatchPattern() + encodedStrings[9] + data.getRequestUrl());
            }
            if (!rule.getUri().matchString(data.getRequestUrl())) {
                if (debugEnabled) {
                    log.debug(encodedStrings[10] + rule.getUri().getMatchPattern());
                }
                return false;
            }
            match.set(true);
            if (debugEnabled) {
                log.debug(encodedStrings[8] + data.getRequestUrl());
            }
        }
        return true;
    }

    /**
     * Compares the text of the rule's HTTP method exactly and case-sensitively with the trimmed
     * data.getServletName(), without pattern matching.
     */
    private boolean matchHttpMethod(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getHttpMethod() != null) {
            String method = StringUtils.trim(data.getServletName());
            if (!rule.getHttpMethod().toString().equals(method)) {
                if (debugEnabled) {
                    log.debug(encodedStrings[34] + method);
                }
                return false;
            }
            match.set(true);
            if (debugEnabled) {
                log.debug(encodedStrings[33] + method);
            }
        }
        return true;
    }

    /**
     * Tests the host pattern against data.getAuthType(); a mismatch vetoes without a debug
     * message.
     */
    private boolean matchHost(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getHost() != null) {
            if (debugEnabled) {
                log.debug(encodedStrings[12] + data.getAuthType() + "" + rule.getHost());
            }
            if (!rule.getHost().matchString(data.getAuthType())) {
                return false;
            }
            match.set(true);
        }
        return true;
    }

    /**
     * The port is compared as its decimal text, so port 8080 is tested as "8080" against the
     * rule's pattern.
     */
    private boolean matchPort(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        if (rule.getPort() != null) {
            if (debugEnabled) {
                log.debug(encodedStrings[22] + data.getPort() + "" + rule.getPort());
            }
            if (!rule.getPort().matchString(String.valueOf(data.getPort()))) {
                return false;
            }
            match.set(true);
        }
        return true;
    }

    /**
     * For each parameter entry, the name pattern's literal text is the lookup key for
     * data.getHeaderValues(), and blnParam records a hit. Without alternateFlow, an existence
     * entry hits when values exist, a non-existence entry hits when values exist (and is then
     * vetoed), and a compare entry hits when any value matches. Example: EXISTENCE on "id" with
     * values ["7"] hits and passes, and NON_EXISTENCE on "debug" with no values misses and passes.
     */
    private boolean matchParameters(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        boolean blnParam;
        // A rule without parameter entries passes this check but leaves the flag unset.
        if (rule.getParameters() == null || rule.getParameters().length <= 0) {
            return true;
        }
        for (HTTPParameterMatchData param : rule.getParameters()) {
            blnParam = false;
            if (debugEnabled) {
                log.debug(encodedStrings[20] + param.getMatchType());
            }
            // A null array stands for an absent entry and drives every case below.
            String[] paramValues = data.getHeaderValues(param.getName().getMatchPattern());
            switch (param.getMatchType()) {
            case CHECK_FOR_EXISTENCE:
                if (paramValues == null) {
                    break;
                }
                if (debugEnabled) {
                    log.debug(encodedStrings[27] + param.getName() + encodedStrings[17] + param.getName().getMatchPattern());
                }
                blnParam = true;
                if (!AgentFlags.alternateFlow) {
                    break;
                }
                // falls through only when alternateFlow is set
            case CHECK_FOR_NON_EXISTENCE:
                if (paramValues == null) {
                    break;
                }
                if (debugEnabled) {
                    log.debug(encodedStrings[28] + param.getName() + encodedStrings[17] + param.getName().getMatchPattern());
                }
                blnParam = true;
                if (!AgentFlags.alternateFlow) {
                    break;
                }
                // falls through only when alternateFlow is set
            case COMPARE_VALUE:
                if (paramValues != null && matchesAnyValue(param.getValue(), paramValues)) {
                    if (debugEnabled) {
                        log.debug(encodedStrings[26] + param.getName() + encodedStrings[21]
                                + param.getName().getMatchPattern() + "" + param.getValue() + encodedStrings[18] + paramValues);
                    }
                    blnParam = true;
                }
            default:
            }
            // Veto rules: a hit is fatal for non-existence entries, and a miss is fatal for
            // existence and compare entries.
            if (param.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && blnParam) {
                return false;
            }
            if ((param.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                    || param.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !blnParam) {
                return false;
            }
            // Under alternateFlow only the first entry is evaluated.
            if (AgentFlags.alternateFlow) {
                break;
            }
        }
        // Set after all entries pass, even when every entry is of the non-existence kind.
        match.set(true);
        return true;
    }

    /**
     * Mirrors matchParameters, but each entry looks up one value through data.getAttributeValue()
     * and compares it with matchesSingleValue.
     */
    private boolean matchHeaders(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        boolean blnParam;
        // A rule without header entries passes this check but leaves the flag unset.
        if (rule.getHeaders() == null || rule.getHeaders().length <= 0) {
            return true;
        }
        for (HTTPParameterMatchData param : rule.getHeaders()) {
            blnParam = false;
            if (debugEnabled) {
                log.debug(encodedStrings[20] + param.getMatchType());
            }
            String attribValue = data.getAttributeValue(param.getName().getMatchPattern());
            switch (param.getMatchType()) {
            case CHECK_FOR_EXISTENCE:
                if (attribValue == null) {
                    break;
                }
                if (debugEnabled) {
                    log.debug(encodedStrings[19] + param.getName() + encodedStrings[17] + param.getName().getMatchPattern());
                }
                blnParam = true;
                if (!AgentFlags.alternateFlow) {
                    break;
                }
                // falls through only when alternateFlow is set
            case CHECK_FOR_NON_EXISTENCE:
                if (attribValue == null) {
                    break;
                }
                if (debugEnabled) {
                    log.debug(encodedStrings[16] + param.getName() + encodedStrings[17] + param.getName().getMatchPattern());
                }
                blnParam = true;
                if (!AgentFlags.alternateFlow) {
                    break;
                }
                // falls through only when alternateFlow is set
            case COMPARE_VALUE:
                if (attribValue != null && this.matchesSingleValue(param.getValue(), attribValue)) {
                    if (debugEnabled) {
                        log.debug(encodedStrings[15] + param.getName() + encodedStrings[21]
                                + param.getName().getMatchPattern() + "" + param.getValue() + encodedStrings[18] + attribValue);
                    }
                    blnParam = true;
                }
            default:
            }
            // Same veto rules as for parameters: a hit fails non-existence entries, and a miss
            // fails existence and compare entries.
            if (param.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && blnParam) {
                return false;
            }
            if ((param.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                    || param.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !blnParam) {
                return false;
            }
            // Under alternateFlow only the first header entry is evaluated.
            if (AgentFlags.alternateFlow) {
                break;
            }
        }
        match.set(true);
        return true;
    }

    /**
     * Tests the rule's cookie entries against the RequestDetail items in data.getParameters().
     * Each entry scans the details until one hits. Existence and non-existence entries hit when
     * the name pattern matches a detail's name. Compare entries need the detail name to equal the
     * pattern text exactly and the value pattern to match.
     */
    public boolean matchCookies(HttpRequestData data, ServletMatchRule rule, Flag match)
    {
        CookieMatchData[] cookieMatch = rule.getCookies();
        // A rule without cookie entries passes but leaves the flag unset.
        if (cookieMatch == null || cookieMatch.length <= 0) {
            return true;
        }
        List paramList = data.getParameters();
        // Fails early when there are fewer details than cookie entries; for example, two entries
        // against one detail fail even if both are non-existence entries.
        if (paramList == null || paramList.size() < cookieMatch.length) {
            return false;
        }
        for (CookieMatchData cookie : cookieMatch) {
            boolean blnParam = false;
            // Each cookie entry restarts the scan from the first detail, so one detail can satisfy
            // several entries.
            Iterator paramIter = paramList.iterator();
            while (!blnParam && paramIter.hasNext()) {
                RequestDetail detail = (RequestDetail) paramIter.next();
                switch (cookie.getMatchType()) {
                case CHECK_FOR_EXISTENCE:
                    if (!matchesValue(cookie.getName(), detail.getName())) {
                        break;
                    }
                    blnParam = true;
                    if (!AgentFlags.alternateFlow) {
                        break;
                    }
                    // falls through only when alternateFlow is set
                case CHECK_FOR_NON_EXISTENCE:
                    if (!matchesValue(cookie.getName(), detail.getName())) {
                        break;
                    }
                    blnParam = true;
                    if (!AgentFlags.alternateFlow) {
                        break;
                    }
                    // falls through only when alternateFlow is set
                case COMPARE_VALUE:
                    if (cookie.getName().getMatchPattern().equals(detail.getName()) && matchesValue(cookie.getValue(), detail.getValue())) {
                        blnParam = true;
                    }
                default:
                }
                // Under alternateFlow only the first detail is examined for each entry.
                if (AgentFlags.alternateFlow) {
                    break;
                }
            }
            // Veto rules match the other checks: a miss fails existence and compare entries, and a
            // hit fails non-existence entries.
            if ((cookie.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                    || cookie.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !blnParam) {
                return false;
            }
            if (cookie.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && blnParam) {
                return false;
            }
            // Under alternateFlow only the first cookie entry is evaluated.
            if (AgentFlags.alternateFlow) {
                break;
            }
        }
        // Under alternateFlow this check fails after the loop even when every entry passed, so a
        // rule with cookie entries cannot match in that mode.
        if (AgentFlags.alternateFlow) {
            return false;
        }
        match.set(true);
        return true;
    }

    /**
     * A null expected pattern counts as no match, so an entry without a name or value pattern
     * never hits.
     */
    private boolean matchesValue(StringMatch expected, String actual)
    {
        if (expected != null && expected.matchString(actual)) {
            return true;
        }
        return false;
    }

    /**
     * The caller must pass a non-null array. A null pattern gives false, and the first matching
     * value ends the scan.
     */
    private boolean matchesAnyValue(StringMatch expected, String[] actual)
    {
        if (expected == null) {
            return false;
        }
        for (String value : actual) {
            if (expected.matchString(value)) {
                if (debugEnabled) {
                    log.debug(encodedStrings[13] + value + encodedStrings[14] + StringUtils.join(actual));
                }
                return true;
            }
            // Under alternateFlow only the first value is compared.
            if (AgentFlags.alternateFlow) {
                break;
            }
        }
        return false;
    }

    /**
     * Single-value form of matchesAnyValue used for headers; a null pattern gives false.
     */
    private boolean matchesSingleValue(StringMatch expected, String actual)
    {
        if (expected == null) {
            return false;
        }
        if (expected.matchString(actual)) {
            if (debugEnabled) {
                log.debug(encodedStrings[13] + actual + encodedStrings[14] + actual);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when the rule has no properties. Otherwise it turns the name/value pairs into a
     * map and lets paramNamingScheme build the name, passing true and the caller's backendRequired
     * flag along.
     */
    public String resolveName(TransactionContext2 context, IMatchPointRule rule, String ruleName, Flag backendRequired)
    {
        HttpRequestData data = (HttpRequestData) context;
        ServletMatchRule smr = (ServletMatchRule) rule;
        if (smr.getRuleProperties() == null || smr.getRuleProperties().length == 0) {
            return null;
        }
        Map ruleProps = NameValuePair.convertNameValuePairsToMap(smr.getRuleProperties());
        return paramNamingScheme.resolve(data, ruleName, true, ruleProps, backendRequired);
    }

    /**
     * Only rules with a URI criterion can split. A method-split config takes precedence: when its
     * class name equals table entry 0, the agent setting decides, and any other class name enables
     * the split outright. Without a method-split config, an XPath or XML-binding config defers to
     * the payload-split setting. Every other case gives false.
     */
    protected boolean isSplitEnabled(ServletMatchRule rule)
    {
        if (agentConfig == null) {
            agentConfig = TransactionMonitorService3.getTransactionMonitor();
        }
        if (rule.getUri() != null) {
            if (rule.getMethodSplitConfig() != null) {
                MethodTransactionSplitConfig crule = rule.getMethodSplitConfig();
                if (encodedStrings[0].equals(crule.getClassName())) {
                    return agentConfig.isMethodSplitEnabled();
                }
                return true;
            }
            if (rule.getXpathExpressionConfig() != null || rule.getXmlJavaBindingConfig() != null) {
                return agentConfig.isPayloadSplitEnabled();
            }
        }
        return false;
    }

    /**
     * With redirect checking disabled, this skips to marking the request and returns false.
     * Otherwise the servlet name must equal table entry 7, or it returns false without marking. It
     * then collects the scheme value (entry 5) and the token (entry 6) from the properties.
     * matched is true only when the scheme parses to PARAM_VALUE, the request has no parameter
     * named by the token, and the request is not yet marked.
     */
    private boolean matchesRedirectRule(HttpRequestData data, ServletMatchRule rule)
    {
        if (agentConfig == null) {
            agentConfig = TransactionMonitorService3.getTransactionMonitor();
        }
        boolean matched = false;
        if (!agentConfig.isRedirectCheckDisabled()) {
            if (!data.getServletName().equals(encodedStrings[7])) {
                return false;
            }
            NameValuePair[] ruleProperties = rule.getRuleProperties();
            if (ruleProperties != null) {
                String schemeValue = null;
                String redirectUrlToken = null;
                for (NameValuePair ruleProperty : ruleProperties) {
                    if (ruleProperty.getName().equals(encodedStrings[5])) {
                        schemeValue = ruleProperty.getValue();
                        // Under alternateFlow the token is also taken from this same property, but
                        // only when its name equals both table entries.
                        if (AgentFlags.alternateFlow && ruleProperty.getName().equals(encodedStrings[6])) {
                            redirectUrlToken = ruleProperty.getValue();
                        }
                    } else if (ruleProperty.getName().equals(encodedStrings[6])) {
                        redirectUrlToken = ruleProperty.getValue();
                    }
                    // The two values may come from different properties; with properties [scheme,
                    // token] the test first succeeds on the second iteration.
                    if (schemeValue != null && redirectUrlToken != null) {
                        URISuffixScheme scheme = SchemeParser.parse(schemeValue);
                        if (scheme != URISuffixScheme.PARAM_VALUE || data.getParameterValue(redirectUrlToken) != null
                                || data.isMarked()) {
                            break;
                        }
                        matched = true;
                        if (!AgentFlags.alternateFlow) {
                            break;
                        }
                    }
                    // Under alternateFlow only the first property is examined.
                    if (AgentFlags.alternateFlow) {
                        break;
                    }
                }
            }
            // Without alternateFlow an enabled check returns here and leaves the request unmarked.
            if (!AgentFlags.alternateFlow) {
                return matched;
            }
        }
        // Reached when redirect checking is disabled or under alternateFlow; the mark makes the
        // isMarked test fail for later calls on the same data.
        data.setMarked(true);
        return matched;
    }

    // XOR-decodes an entry of the string table
    private static char[] decodeStrings(String toBeDecoded) {
        // A one-character entry gets that character XORed with 'z' before decodeChars runs; longer
        // entries pass through unchanged.
        char[] chars = toBeDecoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'z';
        }
        return chars;
    }

    /**
     * XORs each character with one of five constants chosen by its index modulo 5, and cycles
     * through them. The string is interned so that equal table entries share one instance.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: chars[i] = (char)(c ^ 39); break;
                case 1: chars[i] = (char)(c ^ 16); break;
                case 2: chars[i] = (char)(c ^ 115); break;
                case 3: chars[i] = (char)(c ^ 35); break;
                default: chars[i] = (char)(c ^ 122); break;
            }
        }
        return new String(chars).intern();
    }
    /**
     * Static, so all instances share them; matchRequest overwrites them on every call.
     */
    private static boolean debugEnabled;
    private static boolean traceEnabled;
    private static final Logger log;

    static {
        // Holds 35 entries, and the code refers to indexes 0 through 34, so every index used above
        // must stay inside this table.
        encodedStrings = (new String[] {
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")),
            decodeChars(decodeStrings("")) });
        log = Logger.getLogger(decodeChars(decodeStrings("")));
        // Initial values for use before the first matchRequest call refreshes them.
        debugEnabled = log.isDebugEnabled();
        traceEnabled = log.isTraceEnabled();
    }
}
