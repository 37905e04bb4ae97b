/*
 * Carries the parameters for setting one MBean attribute: the object name, the attribute name and
 * the new value as a string, with getters only.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanSetAttribute implements ITransientOperationParameters {

    private String attributeName;
    private String objectName;
    private String value;

    public String getAttributeName() {
        return attributeName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getValue() {
        return value;
    }
}
