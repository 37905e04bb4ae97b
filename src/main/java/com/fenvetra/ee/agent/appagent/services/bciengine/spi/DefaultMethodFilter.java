/*
 * Method filter that keeps only the methods with a body.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.lang.reflect.Modifier;

/** Leaves out the methods that have no body to weave (abstract and native ones). */
public class DefaultMethodFilter extends MethodFilter {

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // access holds JVM flags: 0x0401 (public abstract) has the ABSTRACT bit and is rejected,
        // while 0x0001 passes.
        return (access & (Modifier.ABSTRACT | Modifier.NATIVE)) == 0;
    }
}
