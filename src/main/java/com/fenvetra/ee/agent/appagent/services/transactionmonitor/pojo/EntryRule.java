/*
 * Carries a custom match point and two flags from configuration to the POJO entry interceptor. The
 * interceptor asks it whether a call may start or end a transaction, and both answers depend only
 * on the match point having a rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * The configuration a custom match point's binding carries to the POJO entry interceptor: the match point, and
 * whether its business transaction is registered as soon as the rule is installed.
 */
public class EntryRule implements InterceptorHandle {

    private final CustomMatchPointDefinition definition;
    /**
     * The flags are volatile so that a setter's write is visible to every thread that reads them
     * afterwards.
     */
    private volatile boolean eagerRegistration;
    private volatile boolean verbose;

    public EntryRule(CustomMatchPointDefinition definition) {
        this.definition = definition;
    }

    public void setEagerRegistration(boolean eagerRegistration) {
        this.eagerRegistration = eagerRegistration;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** A call of the method may start a transaction: the match point names a rule to match. */
    public boolean allowsEntry() {
        return definition != null && definition.getMatchPointRule() != null;
    }

    /** The end of the call may end the transaction the rule started. */
    public boolean allowsExit() {
        // Exit is allowed exactly when entry is, so a rule that cannot start a transaction never
        // ends one.
        return allowsEntry();
    }
}
