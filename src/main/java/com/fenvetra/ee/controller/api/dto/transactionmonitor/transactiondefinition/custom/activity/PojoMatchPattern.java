/*
 * A read-only pair of a class name and a POJOMatchType. With no setters, a new instance holds null
 * for both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A class name and how a class is matched against it.
 */
public class PojoMatchPattern {

    private POJOMatchType matchType;
    private String className;

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }
}
