package com.fenvetra.ee.agent.commonservices;

/**
 * Knows the skew between the agent's clock and the controller's.
 */
public interface SkewHandler {

    SkewResult currentSkew();

    /** @return the agent time as the controller's clock shows it */
    default long toControllerTime(long agentTime) {
        SkewResult skew = currentSkew();
        // When no skew is known, agent time is returned unchanged.
        if (skew == null || !skew.active) {
            return agentTime;
        }
        // Example: with an offset of 250, agent time 1,000 becomes 1,250 if positive and 750 if
        // not.
        return skew.positive ? agentTime + skew.offset : agentTime - skew.offset;
    }
}
