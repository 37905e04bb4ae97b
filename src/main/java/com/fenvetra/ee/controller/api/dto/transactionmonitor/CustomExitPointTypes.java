/*
 * Holds the names of custom exit-point types. Each name is read from an instance of its delegate
 * when this class is initialized, so the constant always matches what that delegate reports.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLExitPointDelegate;
import com.fenvetra.ee.util.javaspecific.ExitPointImplementation;

/**
 * The custom exit-point types that the agent implements with a generic exit-point delegate of its own: each constant
 * is the type's name (the one its delegate reports) and names the delegate's class, of which the kernel creates one
 * (FullAppKernel.registerAnnotatedExitPoints).
 */
public final class CustomExitPointTypes {

    /**
     * The annotation names the same class that is instantiated below, so change the two together.
     */
    @ExitPointImplementation(className = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLExitPointDelegate")
    public static final String CQL = new CQLExitPointDelegate().getGenericExitPointType();

    private CustomExitPointTypes() {
    }
}
