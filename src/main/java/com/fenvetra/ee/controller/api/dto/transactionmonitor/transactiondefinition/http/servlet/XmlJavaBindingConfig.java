/*
 * Two read-only fields with no setters, so a new instance holds null for both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * Names a transaction by the value a chain of getters reads from the object an XML request body is bound to.
 */
public class XmlJavaBindingConfig {

    private String bindingClassName;
    /**
     * The getter names of the chain. The getter returns the array itself, not a copy.
     */
    private String[] chainedGetter;

    /** The class (or a superclass of the class) of the bound object that the getters are read from. */
    public String getBindingClassName() {
        return bindingClassName;
    }

    public String[] getChainedGetter() {
        return chainedGetter;
    }
}
