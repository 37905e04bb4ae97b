/*
 * Class rule that adds one requirement to the base ClassFilter check: some superclass must start
 * with the library prefix. It uses EntryParameterRule's shared test.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;

/** A client class: one that extends a class of the library (under {@link BinaryRemotingInstrumentor#prefix}). */
class BootstrapParameterRule extends ClassFilter {

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        return super.shouldInstrument(cls) && EntryParameterRule.extendsLibrary(cls);
    }
}
