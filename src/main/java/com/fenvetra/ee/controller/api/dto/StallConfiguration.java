/*
 * Holds two stall thresholds: an absolute time in seconds, and btSLAViolationMultiplier, the only
 * one that can be set after creation. Both are 0 until filled.
 */
package com.fenvetra.ee.controller.api.dto;

public class StallConfiguration {

    private int btSLAViolationMultiplier;
    private long absoluteTimeInSecs;

    public long getAbsoluteTimeInSecs() {
        return absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }
}
