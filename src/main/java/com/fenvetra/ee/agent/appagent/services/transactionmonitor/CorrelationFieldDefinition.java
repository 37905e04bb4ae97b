/*
 * Immutable holder of the five values that say where a custom correlation lives. It only stores
 * and returns them, so any of them may be null. It does not check that the method settings and the
 * field setting agree.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Where an application object carries a custom correlation: a method that sets or returns it (with the type of its
 * correlation-id parameter and of its business-data parameter, and the argument a reading call passes), or else a
 * field holding it.
 */
public class CorrelationFieldDefinition {

    private final String methodName;
    private final Class correlationIdType;
    private final Class businessObjectType;
    private final String parameterValue;
    /**
     * Stored next to the method values; this class does not choose between the method and the
     * field.
     */
    private final String fieldName;

    public CorrelationFieldDefinition(String methodName, Class correlationIdType, Class businessObjectType,
                                      String parameterValue, String fieldName) {
        this.methodName = methodName;
        this.correlationIdType = correlationIdType;
        this.businessObjectType = businessObjectType;
        this.parameterValue = parameterValue;
        this.fieldName = fieldName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class getCorrelationIdType() {
        return correlationIdType;
    }

    public Class getBusinessObjectType() {
        return businessObjectType;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public String getFieldName() {
        return fieldName;
    }
}
