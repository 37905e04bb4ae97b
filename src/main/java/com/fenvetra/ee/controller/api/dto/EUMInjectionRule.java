/*
 * Ties a POJO method definition to three flags: whether the rule is enabled, whether it acts at
 * method begin, and whether it injects a header. Each flag reads false when unset.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class EUMInjectionRule {

    private POJOMethodDefinition instrumentationMethod;
    private boolean enabled;
    private boolean executeOnMethodBegin;
    private boolean injectHeader;

    public POJOMethodDefinition getInstrumentationMethod() {
        return instrumentationMethod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExecuteOnMethodBegin() {
        return executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }
}
