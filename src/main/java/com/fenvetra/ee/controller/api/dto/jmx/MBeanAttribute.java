/*
 * Holds a name, type and value, all strings, set only by the three-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/**
 * An attribute of an MBean as shown to the controller.
 */
public class MBeanAttribute {

    private String name;
    private String type;
    private String value;

    public MBeanAttribute() {
    }

    public MBeanAttribute(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
