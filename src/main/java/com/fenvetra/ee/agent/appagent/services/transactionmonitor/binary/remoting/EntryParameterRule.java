/*
 * Accepts classes that pass the base check, implement at least one interface, and have no
 * superclass under the library prefix. extendsLibrary is shared with BootstrapParameterRule, which
 * requires the opposite result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;

/**
 * A service handler: a class that implements the service's interface and, unlike a client, extends no class of the
 * library (under {@link BinaryRemotingInstrumentor#prefix}).
 */
class EntryParameterRule extends ClassFilter {

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        return super.shouldInstrument(cls) && !cls.getInterfaceNames().isEmpty() && !extendsLibrary(cls);
    }

    static boolean extendsLibrary(ClassDescriptor cls) {
        for (String superClass : cls.getSuperClassNames()) {
            // java.lang.Object is excluded explicitly, so it never counts as a library superclass
            // whatever the prefix is.
            if (superClass.startsWith(BinaryRemotingInstrumentor.prefix) && !superClass.equals(Object.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
