/*
 * Describes one MBean operation: the constructor sets name and description, then setters store the
 * parameter array and return type as given.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanOperation {

    private MBeanOperationParameter[] parameters;
    private String returnType;
    private String name;
    private String description;

    public MBeanOperation() {
    }

    public MBeanOperation(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void setParameters(MBeanOperationParameter[] parameters) {
        this.parameters = parameters;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }
}
