/*
 * Counts and records HTTP response statuses as errors. recordHttpStatus drops 200 and codes
 * outside the optional bounds from setBounds, then checks that the agent is enabled, that the
 * transaction is not suppressed and that no capture is already active. It picks a detector from
 * the registry or, failing that, a default one, then may count the status and records an error.
 * The counts go into statusMap: one group per status code, each holding a counter per exit name.
 * The capture flag that recordHttpStatus sets stays set until endErrorCapture clears it, so calls
 * must come in that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import org.apache.log4j.Logger;

/**
 * Records the HTTP status codes returned.
 */
public class HttpStatusCounter
{
    private static final Logger LOG;
    /**
     * Exit name under which counts are pooled once a status group already holds as many exit names
     * as getMaxErrorsPerTransaction allows.
     */
    private static final String OVERFLOW_KEY;
    /**
     * Status 200 is never counted or recorded, and recordHttpStatus rejects it before reading any
     * other state.
     */
    private static final int HTTP_OK = 200;
    /**
     * Both bounds are inclusive and optional, and null means no limit on that side; volatile so a
     * setBounds call on one thread is seen by request threads without locking.
     */
    private volatile BatchCountHolder lowerBound = null;
    private volatile BatchCountHolder upperBound = null;
    /**
     * Maps each status group to itself, so a lookup by a group built from a status code returns
     * the stored instance that owns that code's exit counters.
     */
    private final ActiveRequestMap<HttpErrorGroup, HttpErrorGroup> statusMap;
    private final ErrorMonitorService errorRegistry;
    private final TransactionMonitor agentContext;

    /**
     * Decodes a string obfuscated with a rolling XOR key.
     */
    private static String decodeString(char[] chars)
    {
        // Each char is XORed in place with one of five keys chosen by its index mod 5, so one
        // routine both encodes and decodes.
        char[] result = chars;
        for (int i = 0, length = result.length; length > i; ++i)
        {
            char[] buffer = result;
            char c = buffer[i];
            char key;
            switch (i % 5)
            {
                case 0:
                    key = '\002';
                    break;
                case 1:
                    key = '*';
                    break;
                case 2:
                    key = '#';
                    break;
                case 3:
                    key = ',';
                    break;
                default:
                    key = '\004';
            }
            buffer[i] = (char) (c ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(result).intern();
    }

    /**
     * A one-char input gets one extra XOR here before decodeString applies its index-0 key.
     */
    private static char[] decodeChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '\004';
        return chars;
    }

    /**
     * The strings field is declared after this block but only assigned in it, which Java allows
     * for a simple-name assignment; LOG is created last from the same table routine.
     */
    static
    {
        String[] decoded = new String[7];
        OVERFLOW_KEY = decodeString(decodeChars(""));
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        decoded[3] = decodeString(decodeChars(""));
        decoded[4] = decodeString(decodeChars(""));
        decoded[5] = decodeString(decodeChars(""));
        decoded[6] = decodeString(decodeChars(""));
        strings = decoded;

        LOG = Logger.getLogger(decodeString(decodeChars("")));
    }
    private static final String[] strings;

    /**
     * Creates an instance of {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter}.
     *
     * @param errorRegistry The {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorService}.
     * @param agentContext The {@link TransactionMonitor}.
     */
    public HttpStatusCounter(ErrorMonitorService errorRegistry, TransactionMonitor agentContext) {
        int flag = AgentFlags.counterFlag;
        this.errorRegistry = errorRegistry;
        this.agentContext = agentContext;

        this.statusMap = new BoundedCacheMap(500, strings[5], strings[4], agentContext);
        if (flag != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    /**
     * Records an HTTP response status non-HTTP_OK status.
     *
     * @param statusCode The response status code.
     * @param request The request the status belongs to.
     * @param handler Resolves the exit name for the request.
     */

	public void recordHttpStatus(int statusCode, Object request, ServletHandler handler) {
        // Cheap filters run first. With bounds of 400 and 499, a 404 continues, while 302 and 503
        // return here.
        if ((statusCode == HTTP_OK) || (this.lowerBound != null && statusCode < this.lowerBound.getValue()) ||
            (this.upperBound != null && statusCode > this.upperBound.getValue())) {
            return;
        }

        if (!this.agentContext.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            return;
        }
        TransactionContext5 tc = this.agentContext.getCurrentTransaction();

        // A suppressed transaction produces nothing; with no transaction the status is still
        // handled, but no transaction can be flagged.
        if ((tc != null) && (tc.isFlagSuppressed())) {
            return;
        }

        // Guards against re-entry. Once set to TRUE, only endErrorCapture clears the flag, even
        // when the method later returns early because a detector ignores the status. While it
        // stays set, every later call returns here.
        if (this.agentContext.getErrorCapture().get().booleanValue()) {
            return;
        }
        this.agentContext.getErrorCapture().set(Boolean.TRUE);
        if (LOG.isDebugEnabled())
            LOG.debug(strings[6] + statusCode + "");
        // Configured detectors are tried in array order and the first match wins; a match marked
        // as ignored ends the method with nothing counted or recorded.
        HttpErrorDetector[] detectors = this.errorRegistry.getHttpErrorCodes();

        HttpErrorDetector matchingDetector = null;
        boolean isAwait = false;
        boolean usesExceptions = false;
        for (HttpErrorDetector detector : detectors) {
            if (detector.matches(statusCode)) {
                if (detector.isIgnoredStatus()) {
                    return;
                }

                isAwait = true;
                matchingDetector = detector;
                usesExceptions = detector.isCountingEnabled();
                break;
            }
        }

        // The built-in detector for this code is used only when no configured one matched and
        // default codes are enabled; forStatusCode may return null, which leaves the status
        // unhandled.
        if ((this.agentContext.isDefaultHttpErrorCodesEnabled()) && (matchingDetector == null)) {
            matchingDetector = HttpErrorDetector.forStatusCode(statusCode);
            if (matchingDetector != null) {
                isAwait = true;
                usesExceptions = matchingDetector.isCountingEnabled();
            }
        }
        // Counting needs both the global switch and the chosen detector's counting setting;
        // without a detector, usesExceptions stays false.
        if ((this.agentContext.isStatusCountingEnabled()) && (usesExceptions)) {
            countStatus(statusCode, request, LOG, handler);
        }

        if (matchingDetector != null) {
            // The status code in text form is passed as the error message; if no record comes
            // back, neither the registry nor the transaction changes.
            HttpErrorRecord errorData = (HttpErrorRecord) ErrorRecorder.createErrorInfo(matchingDetector, String.valueOf(statusCode));
            if (errorData != null) {
                errorData.setStatusCode(statusCode);
                errorData.setDetected(isAwait);

                this.errorRegistry.record(errorData);

                if (tc != null) {
                    tc.setFlagged(true);
                }
            }
        }
    }

    /**
     * Ends the error capture started by a call to {@link #recordHttpStatus(int, Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler)}.
     */
    public void endErrorCapture() { this.agentContext.getErrorCapture().set(Boolean.FALSE); }

    /**
     * Either argument may be null to lift that limit; getValue is read again on each
     * recordHttpStatus call.
     */
    public void setBounds(BatchCountHolder lower, BatchCountHolder upper)
    {
        this.lowerBound = lower;
        this.upperBound = upper;
    }

	private void countStatus(int statusCode, Object request, Logger logger,
			ServletHandler handler) {
    	int flag = AgentFlags.counterFlag;
        // A current exit name from ExitStatusResolver normally ends the labeled block early; when
        // there is none, the handler resolves a name from the request.
        String exitCallName = ExitStatusResolver.getCurrentExitName();
        resolve:
        {
            if (exitCallName != null) {
                if (!logger.isDebugEnabled()) {
                    break resolve;
                }
                logger.debug(strings[0] + statusCode + strings[3] + exitCallName);
                if (flag == 0) {
                    break resolve;
                }
            }
            exitCallName = handler.resolveExitName(logger, request);

            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + statusCode + strings[3] + (exitCallName != null ? exitCallName : strings[2]));
            }
        }

        // Without an exit name nothing is counted.
        if (exitCallName != null)
        {
            HttpErrorGroup statusTestKey = new HttpErrorGroup(statusCode);
            HttpErrorGroup currentKeyObj = this.statusMap.get(statusTestKey);

            ActiveRequestMap statusExitMap = currentKeyObj != null ? currentKeyObj.getExitCounts() : null;

            if (statusExitMap == null)
            {
                // On a miss the registry supplies the group for this code; putIfAbsent keeps
                // whichever group another thread stored first, and that group's map is used so its
                // counts are not split.
                HttpErrorGroup nextKeyObj = this.errorRegistry.getErrorClassification(statusCode);
                currentKeyObj = this.statusMap.putIfAbsent(nextKeyObj, nextKeyObj);
                if (currentKeyObj != null)
                {
                    statusExitMap = currentKeyObj.getExitCounts();
                    if (flag != 0) {
                        statusExitMap = nextKeyObj.getExitCounts();
                    }
                }
                else {
                    statusExitMap = nextKeyObj.getExitCounts();
                }
            }
            Counter exitCount = (Counter) statusExitMap.get(exitCallName);

            // A new exit name gets its own counter only while the map holds fewer names than the
            // limit. With a limit of 3 and names a, b and c present, d is counted under
            // OVERFLOW_KEY. That pooled entry is created on first use, so the map can hold one
            // more entry than the limit.
            if (exitCount == null)
            {
                int size = statusExitMap.size();
                if (size >= this.errorRegistry.getMaxErrorsPerTransaction())
                {
                    exitCallName = OVERFLOW_KEY;
                    exitCount = (Counter)statusExitMap.get(exitCallName);
                }
                if (exitCount == null)
                {
                    exitCount = new SimpleCounter(0);
                    // If two threads create the same counter, putIfAbsent keeps the first one and
                    // the other thread increments it.
                    Counter existingExitCount = (Counter)statusExitMap.putIfAbsent(exitCallName, exitCount);
                    if (existingExitCount != null)
                    {
                        exitCount = existingExitCount;
                    }
                }
            }
            exitCount.incrementAndGet();
        }
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public ActiveRequestMap<HttpErrorGroup, HttpErrorGroup> getStatusMap()
    {
        return this.statusMap;
    }
}
