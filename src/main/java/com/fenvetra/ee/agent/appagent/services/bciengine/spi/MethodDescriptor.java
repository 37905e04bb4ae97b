/*
 * Plain value holder for a method's name, its JVM descriptor string such as (Ljava/lang/String;)V,
 * and its access flag bits; it does no parsing or checking of any of them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method of a class being woven: its name, JVM descriptor and access flags.
 */
public class MethodDescriptor {

    private final String name;
    private final String descriptor;
    private final int access;

    public MethodDescriptor(String name, String descriptor, int access) {
        this.name = name;
        this.descriptor = descriptor;
        this.access = access;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getAccess() {
        return access;
    }
}
