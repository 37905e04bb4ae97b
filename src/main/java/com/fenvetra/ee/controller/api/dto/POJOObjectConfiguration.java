/*
 * Locates an object by one of three routes (a static class field, a constructor or a method),
 * flagged by the booleans, together with the matching ClassFieldDefinition or POJOMethodDefinition
 * and an identifying name. The flags and the definitions are read separately, so a reader should
 * check the definition it uses for null.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class POJOObjectConfiguration {

    private ClassFieldDefinition classField;
    private String identifyingName;
    private POJOMethodDefinition pojoMethod;
    private boolean constructor;
    private boolean method;
    private boolean staticField;

    public ClassFieldDefinition getClassField() {
        return classField;
    }

    public String getIdentifyingName() {
        return identifyingName;
    }

    public POJOMethodDefinition getPojoMethod() {
        return pojoMethod;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public boolean isMethod() {
        return method;
    }

    public boolean isStaticField() {
        return staticField;
    }
}
