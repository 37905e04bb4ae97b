/*
 * One file and its line pattern, read only; both fields are set by reflection when a request is
 * decoded.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeParametersFileNameAndRegex {

    private String fullFileNameWithPath;
    private String regex;

    public String getFullFileNameWithPath() {
        return fullFileNameWithPath;
    }

    public String getRegex() {
        return regex;
    }
}
