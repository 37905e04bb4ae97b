/*
 * A mutable holder whose public fields are read directly by SkewHandler.toControllerTime.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * How far the controller's clock is from the agent's: whether a skew is known, its direction and its size.
 */
public class SkewResult {

    /** Whether a skew was measured; when not, times are used as they are. */
    public boolean active;
    /** Whether the controller's clock is ahead of the agent's. */
    public boolean positive;
    /** The size of the skew in milliseconds. */
    public long offset;

    /**
     * Leaves active false and offset zero, which toControllerTime treats as having no skew.
     */
    public SkewResult() {
    }

    /**
     * With active false, positive and offset are ignored by toControllerTime.
     */
    public SkewResult(boolean active, boolean positive, long offset) {
        this.active = active;
        this.positive = positive;
        this.offset = offset;
    }
}
