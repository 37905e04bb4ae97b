/*
 * Describes one MBean by object name, with arrays of its attributes and operations.
 * attributesPresent is a separate flag with its own setter, not computed from the attributes
 * array, so whoever fills one must keep the other consistent.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class MBean implements ITransientOperationResult {

    private MBeanAttribute[] attributes;
    private boolean attributesPresent;
    private String objectName;
    private MBeanOperation[] operations;

    public String getObjectName() {
        return objectName;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public void setAttributesPresent(boolean attributesPresent) {
        this.attributesPresent = attributesPresent;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setOperations(MBeanOperation[] operations) {
        this.operations = operations;
    }
}
