/*
 * Describes a custom exit point: its id, name, type string, the instrumentation point it hooks and
 * a turbo flag, plus how its backend is identified. The string id and the identifier gatherers
 * have setters, so they can be filled in after the rest. getExitPointIdInString returns whatever
 * setExitPointDefinitionId last stored, or null before that.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class CustomExitPointDefinition {

    /**
     * Kept apart from the numeric id; this class does not link the two, so setting one leaves the
     * other unchanged.
     */
    private String exitPointDefinitionId;
    private long id;
    private InstrumentationPointDefinition instrumentationPoint;
    private String name;
    private String type;
    private boolean turboExit;
    private boolean useCustomExitNameAsIdentifier;
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;

    public long getId() {
        return id;
    }

    public InstrumentationPointDefinition getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isTurboExit() {
        return turboExit;
    }

    public void setExitPointDefinitionId(String exitPointDefinitionId) {
        this.exitPointDefinitionId = exitPointDefinitionId;
    }

    /** The exit point's id as text, the name its calls are reported under. */
    public String getExitPointIdInString() {
        return exitPointDefinitionId;
    }

    /** The data gatherers whose values identify the backend a call goes to. */
    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    /**
     * The array is stored by reference, so later edits by the caller show through
     * getExitPointIdentifiers.
     */
    public void setExitPointIdentifiers(MethodInvocationDataGathererConfig[] exitPointIdentifiers) {
        this.exitPointIdentifiers = exitPointIdentifiers;
    }

    /** Whether the exit point's name identifies its backend (also when identifiers are given). */
    public boolean isUseCustomExitNameAsIdentifier() {
        return useCustomExitNameAsIdentifier;
    }
}
