/*
 * Records information points: call counts, errors and custom metric values taken from intercepted
 * method calls. onMethodBeginTracked hands back a start timestamp as the per-call state, or null
 * when the account profile has information points switched off. onMethodEndTracked turns that
 * state into a duration, finds the current transaction and passes everything to
 * InfoPointInvocationDispatcher. reportInfoPoint, static and package-visible, does the recording
 * for one definition: it checks match conditions, records the call, links the point to the exit
 * call frame and records each metric value through the transaction monitor's info point recorder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class InfoPointInterceptor extends AbstractBciInterceptor {

    /**
     * Log message fragments at indexes 0 to 5, filled in the static initializer.
     */
    private static final String[] decodedStrings;
        private static final String interceptorName;
    private static final String interceptorDescription;

    static {
        String[] values = new String[6];
        

       
        // Static finals declared further down are assigned here; metricWarnFormat is the
        // String.format pattern used with a metric id and an unparseable value.
        metricWarnFormat = decodeString(toXorChars(""));
        
        interceptorDescription = decodeString(toXorChars(""));
        
        interceptorName = decodeString(toXorChars(""));

        byte index = 0;
        
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index++] = decodeString(toXorChars(""));
        
        values[index] = decodeString(toXorChars(""));

        decodedStrings = values;

       
        // LOG is assigned last, so nothing in this block can log.
        LOG = Logger.getLogger(decodeString(toXorChars("")));
    }

    private static final Logger LOG;
        private static final String metricWarnFormat;

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int methodCallId) {
        AccountProfile accountProfile = AgentContext.getInstance().getAccountProfile();
        // A missing profile counts as enabled; the timestamp becomes the state handed back to
        // onMethodEndTracked.
        return accountProfile != null && !accountProfile.isInformationPointsEnabled() ? null : Clock.now();
    }


    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable exception, Object returnValue, int methodCallId) {

        AccountProfile accountProfile = AgentContext.getInstance().getAccountProfile();

        if (LOG.isTraceEnabled()) {
            LOG.trace(decodedStrings[4] + className + "" + methodName);
        }

        // The same profile check is repeated at end, whatever begin returned.
        if (accountProfile != null && !accountProfile.isInformationPointsEnabled()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(decodedStrings[5] + accountProfile);
            }
            return;
        }

        // A null state from begin leaves nothing to time, so the call is not reported.
        if (state == null) {
            LOG.trace(decodedStrings[3]);
            return;
        }

        // endTime holds the timestamp from begin; for example begin 1000 and now 1250 give a
        // duration of 250, narrowed to int.
        long endTime = Long.valueOf((Long) state);

        int duration = (int) (Clock.now() - endTime);

        TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 ctx = transactionMonitor.getCurrentTransaction();

        // Without a current transaction the monitor is told of the missing context only when stack
        // trace snapshots are on; dispatch still runs with a null ctx.
        if (ctx == null && SnapshotService.stackTraceEnabled) {
            transactionMonitor.handleMissingContext();
        }
        InfoPointInvocationDispatcher.dispatch(methodCallId, invokedObject, className, methodName, params, exception, returnValue, duration, ctx, LOG);
    }

    

    static void reportInfoPoint(InfoPointDefinition pointDefinition,
                                       Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] params,
                                       Throwable exception,
                                       Object returnValue, int methodCallId, ExitCallFrame exitCallFrame) {
        // reportingMode is read once; a nonzero value lets unmatched calls still be recorded when
        // debug logging is on, adds calls per minute for AVERAGE metrics, and stops the metric
        // loop after the first definition.
        int rrdelta = AgentFlags.reportingMode;
        if (pointDefinition == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(decodedStrings[1]);
            }
            return;
        }
        // Failed conditions return at once when debug logging is off; with it on they are logged,
        // then return only when reportingMode is 0.
        if (!TransactionDataExtractor.matchesConditions(
                pointDefinition.getMatchConditions(), invokedObject, className,
                methodName, params, exception, returnValue)) {
            if (!LOG.isDebugEnabled()) {
                return;
            } else {
                LOG.debug(decodedStrings[2] + pointDefinition.getName() + "");
                if (rrdelta == 0)
                    return;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(decodedStrings[0] + pointDefinition.getName() + "");
        }
        // The error flag is true whenever the intercepted method threw.
        TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder().recordCall(
                methodCallId, exception != null, pointDefinition.getName(), pointDefinition);
        if (SnapshotService.stackTraceEnabled && exitCallFrame != null) {
            exitCallFrame.addInfoPoint(pointDefinition.getSnapshotId(), methodCallId);
        }
        // Each metric's value is extracted from the call data as a string; values that isNotEmpty
        // rejects are skipped.
        for (InfoPointMetricDefinition metricDefinition : pointDefinition.getMetricDefinitions()) {
            String value = TransactionDataExtractor.extractString(invokedObject,
                    className, methodName, params, returnValue, metricDefinition
                    .getMethodDataGathererConfig(), true);
            if (StringUtils.isNotEmpty(value)) {
                try {
                    // Parsed as a double and truncated toward zero, so "12.9" records 12 and
                    // "-3.7" records -3.
                    long numericValue = (long) Double.parseDouble(value);
                    if (metricDefinition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                        TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder()
                                .recordAverageResponseTime(metricDefinition.getName(), numericValue,
                                        pointDefinition.getName(), pointDefinition);
                        if (rrdelta != 0) {
                            TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder()
                                .recordCallsPerMin(metricDefinition.getName(), numericValue,
                                        pointDefinition.getName(), pointDefinition);
                        }
                    } else {
                        TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder()
                                .recordCallsPerMin(metricDefinition.getName(), numericValue,
                                        pointDefinition.getName(), pointDefinition);
                    }
                } catch (NumberFormatException e) {
                    // Unparseable values warn only until the recorder reports its depth exceeded,
                    // each warning raising the depth; after that they go to debug only.
                    if (!TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder().isDepthExceeded()) {
                        LOG.warn(String
                                .format(metricWarnFormat,
                                        metricDefinition.getMetricId(), value));
                        TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder().incrementDepth();
                        if (rrdelta != 0)
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format(metricWarnFormat,
                                        metricDefinition.getMetricId(), value));
                            }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format(metricWarnFormat,
                                    metricDefinition.getMetricId(), value));
                        }
                    }
                }
            }
            if (rrdelta != 0)
                break;
        }
    }

    /**
     * The id comes from FastInterceptorClassRegistry rather than being held here.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getInfoPointInterceptorId();
    }


    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Params and the return value must be passed because reportInfoPoint hands them to the
     * condition check and the metric extraction.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }


    /**
     * Name and description are fixed strings built in the static initializer.
     */
    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * XORs each char in place with a key char chosen by its index modulo 5 and interns the result.
     */
    private static String decodeString(char[] decodingChars) {

        int arraySize = decodingChars.length;

        for (int i = 0; i < arraySize; i++) {
            switch (i % 5) {

                case 0:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'E');
                    break;
                case 1:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'A');
                    break;
                case 2:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'N');
                    break;
                case 3:
                    decodingChars[i] = (char) (decodingChars[i] ^ '.');
                    break;
                default:
                    decodingChars[i] = (char) (decodingChars[i] ^ 'O');
            }
        }
        return new String(decodingChars).intern();
    }

    /**
     * Only a one-character input gets an extra XOR before decodeString.
     */
    private static char[] toXorChars(String inputString) {

        final char[] xorChars = inputString.toCharArray();

        if (xorChars.length == 1) {
            xorChars[0] = (char) (xorChars[0] ^ 'O');
        }
        return xorChars;
    }
}
