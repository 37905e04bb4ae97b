/*
 * Filters intercepted calls in two steps: first a regular expression on class.method, then each
 * match condition tested on a value extracted from the call. For calls that pass, it logs the
 * value of each gatherer. The gatherer list and the match definition are package-visible fields,
 * so code in this package fills them directly. apply filters nothing itself, so the caller runs
 * matches first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A debug point, the handle a {@link DebugPointInterceptor} binding carries: its name, a pattern on
 * {@code class.method}, the match conditions a call's data must meet and the data gatherers whose values are logged
 * when it does.
 */
public class QueueEntry implements InterceptorHandle {

    private static final Logger LOG = Logger.getLogger(QueueEntry.class);

    private String name;
    private Pattern pattern;
    final List<MethodInvocationDataGathererConfig> gatherers = new ArrayList<MethodInvocationDataGathererConfig>();
    final POJOMethodDefinition match = new POJOMethodDefinition();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A regular expression on {@code className.methodName}; empty matches every call of the binding. */
    public void setPattern(String pattern) {
        // Compiled once here rather than on every call; an invalid expression throws
        // PatternSyntaxException when it is set.
        this.pattern = pattern == null || pattern.isEmpty() ? null : Pattern.compile(pattern);
    }

    public boolean matches(Object invokedObject, String className, String methodName, Object[] args, Throwable thrown, Object returnValue) {
        // Uses find rather than matches, so the expression may hit any part of the text: "Order"
        // matches "com.shop.OrderService.place".
        if (pattern != null && !pattern.matcher(className + '.' + methodName).find()) {
            return false;
        }
        MethodInvocationDataMatchCondition[] conditions = match.getMatchConditions();
        // A definition without conditions passes every call that the pattern let through.
        if (conditions != null) {
            for (MethodInvocationDataMatchCondition condition : conditions) {
                Object value = TransactionDataExtractor.extractValue(invokedObject, className, methodName, args, returnValue,
                        condition.getMethodDataGathererConfig());
                // All conditions must pass. A null value is passed on as null, not as the string
                // "null", and a condition with no match expression is ignored.
                if (condition.getMatch() != null && !condition.getMatch().matchString(value == null ? null : String.valueOf(value))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Logs the value of each data gatherer for this call. */
    public void apply(Object invokedObject, String className, String methodName, Object[] args, Throwable thrown, Object returnValue) {
        // String.valueOf prints a null name as "null". Example line: "dbg com.shop.Cart.add
        // qty=3".
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append(' ').append(className).append('.').append(methodName);
        for (MethodInvocationDataGathererConfig gatherer : gatherers) {
            Object value = TransactionDataExtractor.extractValue(invokedObject, className, methodName, args, returnValue, gatherer);
            // StringBuilder prints a null value as null, so a gatherer that finds nothing still
            // appears in the line.
            sb.append(' ').append(gatherer.getName()).append('=').append(value);
        }
        if (thrown != null) {
            sb.append(" thrown=").append(thrown);
        }
        LOG.info(sb.toString());
    }
}
