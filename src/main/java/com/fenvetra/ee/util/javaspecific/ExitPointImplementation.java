/*
 * Annotation kept at runtime and allowed only on fields; its single attribute, className, holds a
 * class name as a string for reflection to read.
 */
package com.fenvetra.ee.util.javaspecific;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names, on an exit-point constant, the class that implements that exit point. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExitPointImplementation {
    String className();
}
