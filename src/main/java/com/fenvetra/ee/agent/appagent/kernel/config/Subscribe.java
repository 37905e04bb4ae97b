/*
 * Declares the runtime-visible annotation for property subscriber methods; its attributes name the
 * property and carry its default text, description, group and an optional converter class, all
 * empty unless set.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method that receives the value of an agent property whenever it is set or changes. The
 * event bus converts the value to the method's parameter type, or with the given handler.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    String name() default "";

    String defaultValue() default "";

    String description() default "";

    String group() default "";

    /**
     * Defaults to the Handler interface itself, because an annotation attribute cannot default to
     * null.
     */
    Class<? extends Handler> handler() default Handler.class;
}
