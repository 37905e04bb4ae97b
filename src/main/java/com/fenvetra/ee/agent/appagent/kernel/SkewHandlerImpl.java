/*
 * Keeps the latest clock-skew result in a volatile field that only a successful run replaces, so
 * readers see either the initial empty result or the last good measurement.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfig;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import org.apache.log4j.Logger;

/**
 * Measures how far the controller's clock is from the agent's: each run asks the controller for its time and
 * takes the middle of the round trip as the agent's time of the answer.
 */
public class SkewHandlerImpl implements SkewHandler, Task {

    private static final Logger logger = Logger.getLogger(SkewHandlerImpl.class.getName());
    private static final AgentLogger agentLogger = new ConfigLogListener(logger);

    private volatile AppAgentConfig config;
    private volatile SkewResult skew = new SkewResult();

    public void init(AppAgentConfig config) {
        this.config = config;
    }

    public SkewResult currentSkew() {
        return skew;
    }

    public void run() {
        AppAgentConfig channel = config;
        // Before init has been called there is no controller to ask, so a run does nothing.
        if (channel == null) {
            return;
        }
        try {
            long sent = Clock.now();
            ControllerResponse response = KernelServices.getInstance()
                    .createSimpleRequest(channel.getControllerHost(), channel.getControllerPort(), agentLogger).send();
            long received = Clock.now();
            // An absent, error or failed response leaves the previous result in place.
            if (response == null || response.isError() || response.isFailed()) {
                return;
            }
            ControllerRequest reply = KernelServices.getInstance().createSimpleRequest(response, agentLogger);
            // For example, sent 1000 and received 1040 give a midpoint of 1020; a controller
            // timestamp of 1050 gives a difference of 30, stored as positive with magnitude 30.
            long difference = reply.getTimestamp() - (sent + received) / 2;
            skew = new SkewResult(true, difference > 0, Math.abs(difference));
        } catch (Exception e) {
            // An exception is only logged, and the earlier result stays.
            logger.warn("clock skew not measured: " + e);
        }
    }
}
