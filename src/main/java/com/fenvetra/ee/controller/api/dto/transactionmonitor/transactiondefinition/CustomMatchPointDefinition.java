/*
 * Defines a named match point for a business transaction; it is itself an IMatchPointRule and also
 * wraps another rule in matchPointRule. Its own enabled and excluded answers are fixed and never
 * consult the wrapped rule, so a disabled or excluding inner rule does not change them.
 * localToAgent is a one-way flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class CustomMatchPointDefinition implements IMatchPointRule {

    private AgentType agentType;
    private String businessTransactionName;
    private TransactionEntryPointType entryPointType;
    private long id;
    private IMatchPointRule matchPointRule;
    private String name;
    private boolean localToAgent;

    public CustomMatchPointDefinition() {
    }

    /** A match point named by its business transaction (the name the agent's configuration gives it). */
    public CustomMatchPointDefinition(String name) {
        this.name = name;
        // Both names start equal; setName and setBusinessTransactionName change them separately
        // afterward.
        this.businessTransactionName = name;
    }

    public CustomMatchPointDefinition(String name, IMatchPointRule matchPointRule) {
        // Chains to the one-argument constructor so both names are set the same way.
        this(name);
        this.matchPointRule = matchPointRule;
    }

    /** Marks a definition the agent made itself rather than one the controller sent. */
    public void setLocalToAgent() {
        // Can only set the flag, never clear it.
        this.localToAgent = true;
    }

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public String getName() {
        return name;
    }

    public boolean isLocalToAgent() {
        return localToAgent;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public void setBusinessTransactionName(String businessTransactionName) {
        this.businessTransactionName = businessTransactionName;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    /**
     * Implements IMatchPointRule.setId; the id is stored only here and is not passed on to
     * matchPointRule.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    /** A custom match point matches its business transaction by name: it is always in force. */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Always false, whatever matchPointRule.isExcluded would say.
     */
    public boolean isExcluded() {
        return false;
    }
}
