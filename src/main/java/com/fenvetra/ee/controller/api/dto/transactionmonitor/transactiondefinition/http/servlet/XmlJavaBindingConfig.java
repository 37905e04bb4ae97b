package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * Names a transaction by the value a chain of getters reads from the object an XML request body is bound to.
 */
public class XmlJavaBindingConfig {

    private String[] chainedGetter;

    public String[] getChainedGetter() {
        return chainedGetter;
    }
}
