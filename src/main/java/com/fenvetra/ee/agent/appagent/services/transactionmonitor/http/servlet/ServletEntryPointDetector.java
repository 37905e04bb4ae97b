/*
 * Decides whether a servlet request is an entry point for a transaction. isTransactionMatched
 * rejects excluded target classes, defers to the base discoverer, and on a match flags the
 * thread's caller trace entry. The base class drives matching through the matcher, type and
 * entry-point overrides here. matchesEntryPoint reads one request attribute and leaves the
 * decision to processCorrelationString. Two static helpers either begin a servlet transaction at
 * once or store the match on the thread context for later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Detector for servlets.
 *
 */
public class ServletEntryPointDetector extends AbstractTransactionDiscoverer {

    private static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Built per detector from the same monitor passed to the base class and returned to it through
     * getMatchPointMatcher.
     */
    private final MatchPointMatcher matcher;
    /**
     * Index 0 is the request attribute name read in matchesEntryPoint. Indexes 1 to 3 are log
     * messages.
     */
    private static final String[] stringTable;
    /**
     * Holds exactly one class name. Only an exact match of the request's target class name is
     * excluded.
     */
    private static final Set<String> excludedNames;
    static {
        stringTable = new String[4];
        stringTable[0] = xorDecode(toXorChars(""));
        stringTable[1] = xorDecode(toXorChars(""));
        stringTable[2] = xorDecode(toXorChars(""));
        stringTable[3] = xorDecode(toXorChars(""));

        excludedNames = new HashSet<String>(1);
        excludedNames.add(xorDecode(toXorChars("")));
    }

    public ServletEntryPointDetector(TransactionMonitor agentContext) {
        super(agentContext);
        this.matcher = new ServletMatcher(agentContext);
    }

    @Override
    public boolean isTransactionMatched(TransactionContext2 requestData, int methodId, DetectionContext detectionContext) {
        // The base discoverer must pass HttpRequestData here, or the cast throws
        // ClassCastException.
        HttpRequestData httpRequestData = (HttpRequestData) requestData;
        // check if this servlet is excluded.
        if (isExcluded(httpRequestData)) return false;

        boolean matched = super.isTransactionMatched(requestData, methodId, detectionContext);

        if (matched) {
            TransactionContext4 context = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getCallerTraceEntry();
            // Without a caller trace entry the match result is still returned, but no flag is
            // stored.
            if (context != null) {
                // the rule event is reported by ServletInterceptor when the request ends
                context.setRuleMatched(true);
            }
        }

        return matched;
    }

    private boolean isExcluded(HttpRequestData httpRequestData) {
        String className = httpRequestData.getTargetClassName();
        return excludedNames.contains(className);
    }

    /**
     * A null monitor falls back to the global one. The caller trace entry is dereferenced without
     * a null check, so beginTransaction must leave one on the thread. The rule is stored on the
     * entry only when correlated is true, alongside the async-tracking flag.
     */
    public static void startServletTransaction(TransactionMonitor tms, ServletMatchRule matchRule, String ruleName, boolean correlated) {
        if (tms == null) tms = TransactionMonitorService3.getTransactionMonitor();
        tms.beginTransaction(TransactionEntryPointType.SERVLET, BusinessTransactionType.HTTP, matchRule, ruleName);
        TransactionContext3 threadState = tms.getThreadContext();
        threadState.setCallerActive(true);
        TransactionContext4 context = threadState.getCallerTraceEntry();
        context.setAsyncTracking(correlated);
        if (correlated) {
            context.setServletRule(matchRule);
        }
    }

    /**
     * Unlike startServletTransaction, this begins nothing. It records the rule, name, correlation
     * flag and request data on the thread context.
     */
    public static void startServletTransactionWithRequest(TransactionMonitor tms, ServletMatchRule matchRule, String ruleName, boolean correlated, HttpRequestData hrd) {
        if (tms == null) tms = TransactionMonitorService3.getTransactionMonitor();
        tms.getThreadContext().setServletMatch(matchRule, ruleName, correlated, hrd);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return matcher;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext2 requestData) {

        if (logger.isTraceEnabled()) logger.trace(stringTable[1]);

        HttpRequestData httpRequestData = (HttpRequestData) requestData;
        // Any non-null value, empty included, goes to processCorrelationString. Only a missing
        // attribute returns false directly.
        String csParam = httpRequestData.getAttributeValue(stringTable[0]);
        if (csParam != null) {
            if (logger.isDebugEnabled()) logger.debug(stringTable[3] + csParam + "");

            return processCorrelationString(csParam);
        }
        if (logger.isDebugEnabled()) logger.debug(stringTable[2]);
        return false;

    }

    /**
     * A one-character input gets an extra XOR with 0x43 before xorDecode.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // XORs each char with a key repeating every five positions
    private static String xorDecode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with index mod 5. For example, index 4 falls to the default case and
            // uses key 67.
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
