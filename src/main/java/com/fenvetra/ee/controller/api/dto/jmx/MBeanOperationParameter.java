/*
 * Holds the name, description and type of one operation parameter, all strings set together by the
 * constructor.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanOperationParameter {

    private String name;
    private String description;
    private String type;

    public MBeanOperationParameter() {
    }

    public MBeanOperationParameter(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

}
