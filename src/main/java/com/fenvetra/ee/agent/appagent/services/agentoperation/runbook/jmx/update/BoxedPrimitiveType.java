/*
 * Maps a class's canonical name to its boxed primitive kind by a linear scan over the constants.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The boxed primitive types a JMX attribute value may have.
 */
public enum BoxedPrimitiveType {
    BOOLEAN(Boolean.class), BYTE(Byte.class), CHARACTER(Character.class), SHORT(Short.class),
    INTEGER(Integer.class), LONG(Long.class), FLOAT(Float.class), DOUBLE(Double.class);

    private final Class<?> boxedClass;

    BoxedPrimitiveType(Class<?> boxedClass) {
        this.boxedClass = boxedClass;
    }

    /**
     * @return the type whose boxed class has this canonical name, or null if it is not a boxed primitive.
     */
    public static BoxedPrimitiveType forClassName(String canonicalName) {
        for (BoxedPrimitiveType type : values()) {
            // The match is on the wrapper's canonical name, so java.lang.Integer gives INTEGER
            // while the primitive name int gives null.
            if (type.boxedClass.getCanonicalName().equals(canonicalName)) {
                return type;
            }
        }
        return null;
    }
}
