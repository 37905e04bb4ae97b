/*
 * Has no setter; decode fills exitCallInfo by reflection from a nested entry.
 */
package com.fenvetra.ee.rest.controller.request;

public class AppAgentExitCallInfo {

    private ExitCallInfo exitCallInfo;

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }
}
