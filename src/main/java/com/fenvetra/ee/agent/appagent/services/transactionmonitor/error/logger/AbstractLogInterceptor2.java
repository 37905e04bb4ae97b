/*
 * Turns a call on an instrumented logger into an error rule attached to the current transaction's
 * exit call frame. intercept passes no preset name into reportInterception, which asks the
 * subclass for a name and a detail through extractName and extractDetail. The call ends with null
 * if logger capture is disabled, if there is no current transaction or frame, or if either extract
 * method returns null. Otherwise it builds a LoggerErrorRule, reports its event, and hands it to
 * the endpoint collector of txContext. It then records the rule on the frame unless ErrorRecorder
 * matches the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorLoggingConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetricsCollector;

public abstract class AbstractLogInterceptor2
        extends AbstractInterceptor {
    private static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode("")};

    @Override
    protected final ErrorRecord intercept(TransactionContext3 txContext, String id, Object object, String methodName, String msg, Object[] parameters, int result) {
        return this.reportInterception(txContext, null, id, object, methodName, msg, parameters, result);
    }

    /**
     * lName lets a caller supply the logger name up front. When it is null, the subclass's
     * extractName decides it, so a caller that passes a name never triggers extractName.
     */
    protected ErrorRecord reportInterception(TransactionContext3 txContext, String lName, String id, Object object, String methodName, String msg, Object[] parameters, int result) {
        if (ErrorLoggingConfigurator.loggerCaptureDisabled) {
            return null;
        }
        TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (context == null) {
            return null;
        }
        ExitCallFrame frame = context.getExitCallFrame();
        if (frame == null) {
            return null;
        }
        if (lName == null) {
            lName = this.extractName(object, msg, parameters, result);
        }
        if (lName == null) {
            return null;
        }
        String description = this.extractDetail(object, methodName, msg, parameters, result);
        if (description == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            // txContext may be null here, so strings[0] takes the place of its identifier in the
            // debug text.
            logger.debug(strings[1] + lName + strings[3] + description + strings[2] + (txContext != null ? txContext.getIdentifier().toString() : strings[0]));
        }
        // The rule is built from the interceptor id, the name, the detail and the type of the exit
        // call frame active at this moment.
        int type = frame.getType();
        LoggerErrorRule rule = new LoggerErrorRule(id, lName, description, type);
        ErrorMetricsReporter.recordEvent(rule.getEvent());

        ServiceEndpointMetricsCollector stats = null;
        if (txContext != null) {
            stats = txContext.getEndpointCollector();
        }
        if (stats != null) {
            stats.onTransactionEnd(rule);
        }

        // Metrics and the endpoint collector have already received the rule. A name matching an
        // ErrorRecorder matcher therefore still counts there and is kept only from the frame's
        // error record.
        if (ErrorRecorder.matchesAnyMatcher(lName)) {
            return null;
        }
        return frame.recordError(rule);
    }

    protected abstract String extractName(Object object, String msg, Object[] parameters, int result);

    protected abstract String extractDetail(Object object, String methodName, String msg, Object[] parameters, int result);

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decode(String s) {
        char[] cc = s.toCharArray();
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 75 : (i % 5 == 1 ? 66 : (i % 5 == 2 ? 73 : (i % 5 == 3 ? 39 : 103)))));
        }
        return new String(cc).intern();
    }
}
