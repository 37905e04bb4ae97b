/*
 * Stricter than BootstrapMatcher: besides static methods and constructors, it also drops abstract
 * and bridge methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;

import java.lang.reflect.Modifier;

/**
 * The calls a service handler serves: its public instance methods with a body, constructors and the compiler's
 * bridge methods (0x40, which would begin the same entry twice) aside.
 */
class EntryMatcher extends MatcherBase {

    private static final int BRIDGE = 0x40;

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // Masking PUBLIC, STATIC, ABSTRACT and BRIDGE and requiring exactly PUBLIC rejects all of
        // them in one test. For example, access 0x41 (public bridge) masks to 0x41, not 0x1, so it
        // fails.
        return (access & (Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT | BRIDGE)) == Modifier.PUBLIC
                && !name.startsWith("<");
    }
}
