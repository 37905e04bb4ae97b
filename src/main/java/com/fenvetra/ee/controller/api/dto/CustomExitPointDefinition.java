package com.fenvetra.ee.controller.api.dto;

public class CustomExitPointDefinition {

    private String exitPointDefinitionId;
    private long id;
    private InstrumentationPointDefinition instrumentationPoint;
    private String name;
    private String type;
    private boolean turboExit;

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
}
