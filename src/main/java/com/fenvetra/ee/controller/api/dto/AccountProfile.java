/*
 * Holds three boolean switches with getters only. Nothing in the class sets them, so without an
 * outside writer each reads false, Java's default.
 */
package com.fenvetra.ee.controller.api.dto;

public class AccountProfile {

    private boolean customExitPointsEnabled;
    private boolean dataCollectorsEnabled;
    private boolean informationPointsEnabled;

    public boolean isCustomExitPointsEnabled() {
        return customExitPointsEnabled;
    }

    public boolean isDataCollectorsEnabled() {
        return dataCollectorsEnabled;
    }

    public boolean isInformationPointsEnabled() {
        return informationPointsEnabled;
    }
}
