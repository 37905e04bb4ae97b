/*
 * Describes one value gathered from a method invocation: a gatherer type, a name, a position, an
 * optional object transformer and a return-value flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodInvocationDataGathererConfig {

    private String gathererType;
    private String name;
    /**
     * Null unless setObjectDataTransformer is called.
     */
    private ObjectDataTransformer objectDataTransformer;
    /**
     * Defaults to 0 when never set.
     */
    private int position;
    /**
     * Has no setter, so it stays false for instances built only with this class's setters.
     */
    private boolean returnValueGatherer;

    public String getGathererType() {
        return gathererType;
    }

    public String getName() {
        return name;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return objectDataTransformer;
    }

    public int getPosition() {
        return position;
    }

    public boolean isReturnValueGatherer() {
        return returnValueGatherer;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
