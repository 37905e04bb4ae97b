/*
 * Names a class and one of its static fields, both as plain strings; resolving them is left to the
 * caller.
 */
package com.fenvetra.ee.controller.api.dto;

public class ClassFieldDefinition {

    private String className;
    private String staticFieldName;

    public String getClassName() {
        return className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }
}
