/*
 * Reports agent metrics to the controller by overriding the hooks of AbstractMetricGenerator for
 * the app agent. Registration and metric requests are built through KernelServices and stamped
 * with the channel's machine and node IDs, and controller replies are parsed the same way. The
 * registration and send callbacks forward events to AgentDebugEventSender when it has metric
 * listeners. They also log request/reply pairs when a reply asks for a config dump, and rate-limit
 * a warning through warningCount. Message text comes from a six-entry string table built at class
 * load. Building a metric request bumps the shared AgentFlags.counter while AgentFlags.toggle is
 * set.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.AbstractMetricGenerator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Agent metrics generator
 *
 */
public class ControllerMetricReporter extends AbstractMetricGenerator implements IMetricReporter {

    /**
     * Class-wide log4j logger, named by an xorDecode result and assigned in the static block
     * below.
     */
    private static final Logger logger;
    /**
     * Both listener loggers wrap the same log4j logger. Inside instance methods the name
     * errorLogger means this static field, not the constructor argument of the same name.
     */
    private static AgentLogger errorLogger;
    private static AgentLogger debugLogger;
    /**
     * Upper bound that the warning checks compare warningCount against before logging.
     */
    private static final int maxWarnings = 5;
    private IConfigurationChannel configChannel;
    /**
     * Incremented by each counted warning check and set back to 0 by every non-null send result.
     */
    private int warningCount = 0;
    /**
     * Six message fragments built at class load. This initializer runs before the static block
     * because it comes first in the text. Entry 0 labels the registration dump, 1 is the warning,
     * 2 labels the send dump, 3 and 4 frame the debug line, and 5 prefixes the registration
     * failure.
     */
    private static final String[] decodedStrings = {xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars(""))};


    static {

        logger = Logger.getLogger(xorDecode(stringToChars("")));
        errorLogger = new ConfigLogListener(logger);
        debugLogger = new ConfigLogListener(logger);
    }


    public ControllerMetricReporter(IConfigurationChannel theChannel, AgentLogger errorLogger,
                                    int threadID, String guid, CommonServices mcs) {
        // The errorLogger argument is handed only to the superclass; within this constructor it
        // shadows the static field.
        super(errorLogger, threadID, guid, mcs);
        this.configChannel = theChannel;
    }

    @Override
    protected MetricRequest createRegistrationRequest() {
        // Registration messages get the static debugLogger, while metric messages below get
        // errorLogger. The node ID is set after KernelServices builds the message.
        MetricRequest reg = KernelServices.getInstance().createRegistrationMessage(guid, threadId, configChannel.getMachineID(), debugLogger);
        reg.setNodeId(configChannel.getNodeIDString());
        return reg;
    }

    @Override
    protected MetricRequest handleRegistrationResponse(MetricRequest reg, String txt) throws ControllerException {
        // A parse failure reaches the caller as ControllerException. On success, the sent/received
        // pair is logged only when the reply requests a config dump.
        MetricRequest resp = KernelServices.getInstance().parseRegistrationMessage(txt, errorLogger);

        if (resp.isConfigDumpRequested()) {
            ConfigDumpLogger.logRequestPair(decodedStrings[0], reg, resp);
        }

        return resp;
    }

    @Override
    protected MetricRequest createMetricRequest() {
        // The counter is read before the message is built and written back only when toggle is
        // set. With toggle on, a counter of 3 becomes 4; with toggle off, nothing is written.
        int counter = AgentFlags.counter;
        MetricRequest req = KernelServices.getInstance().createMetricMessage(guid, threadId, configChannel.getMachineID(), errorLogger);
        req.setNodeId(configChannel.getNodeIDString());
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
        return req;

    }


    @Override
    protected MetricRequest createMetricRequestFor(ControllerResponse responses) throws ControllerException {
        return KernelServices.getInstance().parseMetricMessage(responses, errorLogger);
    }


    @Override
    protected AgentType getAgentType() {
        return AgentType.APP_AGENT;
    }


    @Override
    protected int getPollIntervalMs() {
        // Fixed value, not read from the configuration channel.
        return 5000;
    }


    @Override
    protected void failMetricRegistration(List<MetricSpec> metricDefs,
                                          ControllerResponse resp) throws MetricRegistrationException {
        // Listeners hear of the failure first. The method then always throws, prefixing entry 5 to
        // the controller's error message, so it never returns normally.
        if (AgentDebugEventSender.hasMetricListeners)
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metricDefs);

        throw new MetricRegistrationException(decodedStrings[5] + resp.getErrorMessage());
    }


    @Override
    protected void notifyMetricRegistrationFailed(
            List<MetricSpec> metricDefs) {
        if (AgentDebugEventSender.hasMetricListeners)
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metricDefs);
    }


    @Override
    protected void notifyMetricRegistration(
            List<RawMetricIdentifier> metricRegistrationRequest,
            Map<String, String> registrationTypeResolved,
            List<MetricSpec> metricDefs,
            Set<String> invalidMetricNames) {
        // The three events go out in this order, and none are sent when there are no metric
        // listeners.
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationEvent(metricDefs);
            AgentDebugEventSender.getInstance().sendInvalidMetricsEvent(invalidMetricNames);
            AgentDebugEventSender.getInstance().sendRegisteredMetricsEvent(registrationTypeResolved, metricRegistrationRequest);
        }
    }


    @Override
    protected void onRequestSent(MetricRequest req) {
    }


    @Override
    protected void notifySendFailure(MetricSnapshot metric) {
        if (AgentDebugEventSender.hasMetricListeners)
            AgentDebugEventSender.getInstance().sendMetricSendFailureEvent(metric);

    }


    @Override
    protected void handleSendResult(MetricSnapshot metric, MetricRequest sentRequest, MetricRequest result) {
        // A non-null result zeroes warningCount. With a config dump and a nonzero
        // AgentFlags.counter, the check then sees 0 < 5, logs the warning and leaves the count at
        // 1. A null result warns while the count is below 5, so after five nulls in a row the
        // count is 5 and later nulls stay silent until a success.
        if (result != null) {

            /* Request was successful, reset warning count */
            warningCount = 0;

            if (result.isConfigDumpRequested()) {
                /* Config updated, dump to log file(s) */
                ConfigDumpLogger.logRequestObjects(decodedStrings[2], sentRequest,
                        result);

                if (AgentFlags.counter != 0) {
                    /* But only for so many times */
                    if (warningCount++ < maxWarnings) {
                        logger.warn(decodedStrings[1]);
                    }
                }
            }
        } else if (warningCount++ < maxWarnings) {
            /* No result, warn only for so many times */
            logger.warn(decodedStrings[1]);
        }

        /* Notify application event to any listeners that metric has been sent */
        if (AgentDebugEventSender.hasMetricListeners)
            AgentDebugEventSender.getInstance().sendMetricSendEvent(metric);

        // check loglevel=debug
        if (logger.isDebugEnabled()) {
            // Without a result, the debug line ends with the text null instead of an error
            // message.
            logger.debug(decodedStrings[3] + metric.getName()
                    + decodedStrings[4] + (result != null ? result.getErrorMessage() : null));
        }
    }


    @Override
    protected boolean shouldRetry() {
        // A retry is requested unconditionally.
        return true;
    }


    @Override
    public boolean isReportingEnabled() {
        // Reporting requires an initialized channel that has not been told to stop reporting data;
        // either condition alone turns it off.
        return configChannel.isInitialized() && !configChannel.isStopReportingData();
    }

    static private char[] stringToChars(String str) {

        // toCharArray returns a copy, so the caller's string is untouched. A one-character input
        // gets an extra XOR with 118 here, and xorDecode then applies 22 at index 0, for a net XOR
        // of 96.
        char[] string = str.toCharArray();
        if (string.length == 1) {
            string[0] ^= 118;
        }
        return string;
    }

    static private String xorDecode(char[] string) {

        int tmp = string.length;
        // The key cycles through 22, 10, 80, 31 and 118 by index modulo 5; for example, index 6
        // gives 6 % 5 = 1 and key 10. Applying the same keys a second time restores the input.
        for (int i = 0; i < tmp; i++) {
            char c = string[i];
            char xor;
            switch (i % 5) {
                case 0:
                    xor = 22;
                    break;
                case 1:
                    xor = 10;
                    break;
                case 2:
                    xor = 80;
                    break;
                case 3:
                    xor = 31;
                    break;
                default:
                    xor = 118;
            }
            c = (char) (c ^ xor);
            // The array passed in is overwritten in place.
            string[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(string).intern();
    }
}
