/*
 * Interceptor that acts at the end of a tracked call on a request object, and uses that moment to
 * finish transaction work held back earlier. It first checks the thread's entry context. If that
 * context holds data for this exact request object and its caller is active, the data is marked,
 * and any pending entry point is processed as a servlet entry and then cleared. Next it checks the
 * caller trace entry the same way, and if an end is pending it runs the inherited end handling and
 * clears that pending state. Names for servlet entry points come from a ServletMatcher built on
 * the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

public class ServletRequestInterceptor
        extends AbstractTransactionInterceptor {
    private static final Logger logger;
    /**
     * Taken from the ordinal of a registry enum constant, so reordering that enum's constants
     * changes this id.
     */
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final String[] strings;
    /**
     * Built once per interceptor instance, around the transaction monitor returned at construction
     * time.
     */
    private final ServletMatcher helper;

    static {
        String[] decodedStrings = new String[6];
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            name = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            description = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[0] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[1] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[2] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[3] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[4] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 36 : 71) : 100) : 97) : 92));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[5] = decoded;
        }
        strings = decodedStrings;
        // The logger is named with the interceptor's name, which is assigned in the first block
        // above.
        logger = Logger.getLogger(name);
        interceptorId = FastInterceptorClassRegistry.Id.ServleRequestInterceptor.ordinal();
    }

    public ServletRequestInterceptor() {
        this.helper = new ServletMatcher(TransactionMonitorService3.getTransactionMonitor());
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object request, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int operationId) {
        // The debug guard avoids building the concatenated message when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + request.toString() + strings[4] + className + strings[2] + methodName);
        }
        // Entry handling runs before end handling, so a pending entry point for this request is
        // created before a pending end for it can be closed in the same call.
        this.captureRequest(request, className, methodName, paramValues, returnValue, operationId);
        // When there is no caller trace entry, only the entry handling above takes effect.
        TransactionContext4 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
        if (transactionContext != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + transactionContext.toString());
            }
            HttpRequestData httpRequestData = transactionContext.getHttpRequest();
            // The comparison is by identity (==), so only the very request object that was stored
            // counts; an equal or wrapping object does not match.
            if (httpRequestData != null && httpRequestData.getRequest() == request) {
                // The data is marked even when no end is pending.
                httpRequestData.setMarked(true);
                if (transactionContext.isEndPending()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[1]);
                    }
                    super.onMethodEndTracked(beginState, request, className, methodName, paramValues, thrown, returnValue, operationId);
                    // The pending state is cleared only after the inherited handling returns, so
                    // if that call throws, the end stays pending.
                    transactionContext.setEndPending(false);
                }
            }
        }
    }

    private void captureRequest(Object request, String className, String methodName, Object[] paramValues, Object returnValue, int operationId) {
        TransactionContext3 entryContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        HttpRequestData httpRequestData = entryContext.getRequestData();
        // The null check comes first, so the later calls never run on a missing request.
        if (null != httpRequestData && entryContext.isCallerActive() && httpRequestData.getRequest() == request) {
            httpRequestData.setMarked(true);
            if (entryContext.isEntryPending()) {
                this.processServletEntryPoint(request, className, methodName, paramValues, returnValue, operationId, false);
                // Clearing the pending state after processing means each pending entry is
                // processed at most once, even if later calls end on the same request.
                entryContext.setEntryPending(false);
            }
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected String resolveName(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int operationId, TransactionEntryPointType transactionEntryPointType, IMatchPointRule matchPointRule, String ruleName, boolean flag, TransactionContext2 context) {
        String resolvedName = null;
        if (transactionEntryPointType == TransactionEntryPointType.SERVLET && matchPointRule instanceof ServletMatchRule && context instanceof HttpRequestData) {
            HttpRequestData httpRequestData = (HttpRequestData) context;
            if (null != context) {
                resolvedName = this.helper.resolveName(httpRequestData, matchPointRule, ruleName, null);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + resolvedName);
        }
        return resolvedName;
    }

    @Override
    protected boolean isTrackingBegin() {
        // Together with the two overrides below, this reports end tracking only, with no begin
        // tracking and no parameter capture.
        return false;
    }

    @Override
    protected boolean isTrackingEnd() {
        return true;
    }

    @Override
    protected boolean isCapturingParams() {
        return false;
    }
}
