/*
 * Method filter on parameter types. A null type array accepts every method; otherwise each method
 * is checked against a MethodSignature built from its own name and the given types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

/** Keeps the methods whose parameters are of the given types (Java names); without types, every method. */
class ArgumentFilter extends MethodFilter {

    private final String[] parameterTypes;

    ArgumentFilter(String[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // The signature is built with the tested method's own name, so only the parameter types
        // decide.
        return parameterTypes == null || new MethodSignature(name, parameterTypes).matches(name, descriptor, access);
    }
}
