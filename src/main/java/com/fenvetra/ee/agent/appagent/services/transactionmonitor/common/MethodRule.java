/*
 * Resolves a custom exit call for the current transaction and later records how it ended, keeping
 * at most one pending CustomExitCallHandler per thread. resolve builds a handler from a rule map,
 * parks it in currentCall and returns the handler's resolved detail. finish, called afterwards on
 * the same thread, passes the outcome to that handler and removes it. While a handler is pending,
 * or when the rule is disabled or no transaction is current, resolve returns null and creates no
 * handler. Message text, the names and the logger name all come from constants built by the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomExitCallHandler;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class MethodRule
extends ClassRule {
    private static final Logger logger;
    /**
     * Built once per rule and shared by every handler this rule creates. The static name and
     * description it reads are already set, because the static initializer finishes before any
     * instance is constructed.
     */
    private final MethodExecutionEnvironment environment = new MethodExecutionEnvironment(new Object(), name, description, new Object[0]);
    public static final String name;
    public static final String description;
    public static final String defaultName;
    private static final String mapKey;
    /**
     * Holds the handler between resolve and finish on each thread; finish is the only place that
     * removes it.
     */
    private ThreadLocalHolder<CustomExitCallHandler> currentCall = new ThreadLocalHolder();
    /**
     * Message fragments indexed by position; resolve and finish join them with rule names, the
     * handler or the transaction to build log and exception text.
     */
    private static final String[] strings;

    static {
        // Each entry, and each constant after the table, passes its literal through
        // stringToCharArray and then charArrayToString; the logger is created last.
        String[] tmp = new String[9];
        tmp[7] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[2] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[6] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[4] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[5] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[0] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[3] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[1] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        tmp[8] = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        strings = tmp;
        defaultName = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        name = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        mapKey = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        description = MethodRule.charArrayToString(MethodRule.stringToCharArray(""));
        logger = Logger.getLogger(MethodRule.charArrayToString(MethodRule.stringToCharArray("")));
    }

    /**
     * An empty ruleName throws, and an empty transactionName falls back to defaultName. The single
     * rule is wrapped in a one-entry map under mapKey, so both overloads end in resolveInternal.
     */
    public String resolve(String ruleName, String transactionName, boolean allExternalOverrides) {
        if (StringUtils.isEmpty(ruleName)) {
            throw new IllegalArgumentException(strings[8] + ruleName + strings[5]);
        }
        if (StringUtils.isEmpty(transactionName)) {
            transactionName = defaultName;
        }
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put(mapKey, ruleName);
        return this.resolveInternal(map, transactionName, allExternalOverrides);
    }

    /**
     * A null or empty map throws. Unlike the single-rule form, transactionName is passed on
     * unchanged, even when it is empty.
     */
    public String resolve(Map<String, String> rules, String transactionName, boolean allExternalOverrides) {
        if (rules == null || rules.size() == 0) {
            throw new IllegalArgumentException(strings[4] + rules + strings[5]);
        }
        return this.resolveInternal(rules, transactionName, allExternalOverrides);
    }

    /**
     * Returns null in four cases: the rule is disabled, no transaction is current, this thread
     * already holds a handler (logged at info), or getResolvedDetail throws (logged at error). The
     * handler is stored before getResolvedDetail runs, so it stays registered for finish even when
     * resolution throws.
     */
    private String resolveInternal(Map<String, String> rules, String transactionName, boolean allExternalOverrides) {
        if (this.isDisabled()) {
            return null;
        }
        TransactionContext5 transactionContext = this.getTransactionContext();
        if (transactionContext == null) {
            return null;
        }
        CustomExitCallHandler handler = this.currentCall.get();
        if (handler != null) {
            logger.info(strings[2] + handler + strings[1]);
            return null;
        }
        handler = new CustomExitCallHandler(this.environment, rules, transactionName, allExternalOverrides);
        this.currentCall.set(handler);
        try {
            return handler.getResolvedDetail();
        }
        catch (Throwable t) {
            logger.error(strings[0] + transactionContext + strings[3] + handler + "", t);
            return null;
        }
    }

    /**
     * Reads the monitor directly, so unlike resolve it logs nothing when no transaction is
     * current. success is inverted into the handler's fail argument. The handler is removed only
     * after fail returns normally.
     */
    public void finish(boolean success, String returnValue) {
        if (this.isDisabled()) {
            return;
        }
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext == null) {
            return;
        }
        CustomExitCallHandler handler = this.currentCall.get();
        if (handler == null) {
            logger.info(strings[6]);
            return;
        }
        try {
            handler.fail(!success, returnValue);
            this.currentCall.remove();
        }
        catch (Throwable t) {
            logger.error(strings[0] + transactionContext + strings[3] + handler + "", t);
        }
    }

    private TransactionContext5 getTransactionContext() {
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext == null) {
            logger.debug(strings[7]);
        }
        return transactionContext;
    }

    /**
     * When the input has exactly one character, that character is XORed with 0x25 here; longer
     * input is returned unchanged for charArrayToString to process.
     */
    private static char[] stringToCharArray(String obfuscatedString) {
        char[] data = obfuscatedString.toCharArray();
        if (data.length == 1) {
            int n = 0;
            data[n] = (char)(data[n] ^ 0x25);
        }
        return data;
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String charArrayToString(char[] data) {
        // The key value is chosen by position modulo 5; for example, index 7 gives 7 % 5 = 2 and
        // so the key 111. The resulting string is interned.
        for (int n = 0; n < data.length; ++n) {
            data[n] = (char)(data[n] ^ (n % 5 == 0 ? 90 : (n % 5 == 1 ? 1 : (n % 5 == 2 ? 111 : (n % 5 == 3 ? 93 : 37)))));
        }
        return new String(data).intern();
    }
}
