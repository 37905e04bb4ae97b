/*
 * Holds a transformer type, getter method names, a field name and a user-defined name, all
 * read-only once built.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ObjectDataTransformer {

    private String fieldName;
    private String[] objectStateGetterMethods;
    private String transformerType;
    private String userDefinedName;

    public ObjectDataTransformer() {
    }

    /**
     * Sets only the type and getters; fieldName and userDefinedName stay null.
     */
    public ObjectDataTransformer(String transformerType, String[] objectStateGetterMethods) {
        this.transformerType = transformerType;
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String[] getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public String getTransformerType() {
        return transformerType;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }
}
