/*
 * Rejects non-public, static, abstract and native methods, as well as constructors and
 * initializers, whose names start with '<'. It also rejects any method matching one of Object's
 * public methods by name and descriptor. The Modifier constants tested here have the same bit
 * values as the JVM access flags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;

import java.lang.reflect.Modifier;

/**
 * The methods of a Spring bean's class that its entry interceptor is woven into: the public instance methods with a
 * body, leaving out constructors and the methods every object has.
 */
public class ExcludedClassFilter2 extends MethodFilter {

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        if ((access & Modifier.PUBLIC) == 0 || (access & (Modifier.STATIC | Modifier.ABSTRACT | Modifier.NATIVE)) != 0
                || name.startsWith("<")) {
            return false;
        }
        // The comparison uses the exact descriptor, so equals(Object) is dropped while an overload
        // such as equals(String) is kept.
        for (java.lang.reflect.Method m : Object.class.getMethods()) {
            if (m.getName().equals(name) && org.objectweb.asm.Type.getMethodDescriptor(m).equals(descriptor)) {
                return false;
            }
        }
        return true;
    }
}
