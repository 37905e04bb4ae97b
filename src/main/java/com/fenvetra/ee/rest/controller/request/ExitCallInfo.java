/*
 * Carries two arrays of unresolved backend calls, the cross-app resolution info and the plain
 * resolution info. Nothing in the class assigns them.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

public class ExitCallInfo {

    private UnresolvedBackendCallInfo[] crossAppResolutionInfo;
    private UnresolvedBackendCallInfo[] resolutionInfo;

    public UnresolvedBackendCallInfo[] getCrossAppResolutionInfo() {
        return crossAppResolutionInfo;
    }

    public UnresolvedBackendCallInfo[] getResolutionInfo() {
        return resolutionInfo;
    }
}
