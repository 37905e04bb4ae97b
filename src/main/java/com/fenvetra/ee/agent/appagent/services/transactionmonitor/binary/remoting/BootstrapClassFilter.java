/*
 * Class filter that accepts any class whose name does not start with the instrumentor's prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;

/**
 * The classes of the outgoing (client) Thrift calls: the application's generated client classes, never the
 * library's own classes (those under {@link BinaryRemotingInstrumentor#prefix}).
 */
class BootstrapClassFilter extends AbstractClassFilter {

    @Override
    public boolean matches(BciClassContext context) {
        // A plain prefix test with no class-loader check, unlike EntryClassFilter, so classes from
        // any loader pass.
        return !context.getClassName().startsWith(BinaryRemotingInstrumentor.prefix);
    }
}
