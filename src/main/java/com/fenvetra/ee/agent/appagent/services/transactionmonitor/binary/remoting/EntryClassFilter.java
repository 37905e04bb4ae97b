/*
 * Accepts classes that have a non-null class loader and a name outside the library prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;

/**
 * The classes of the incoming (server) Thrift calls: the application's service handlers, loaded by an application
 * class loader and outside the library's own classes (those under {@link BinaryRemotingInstrumentor#prefix}).
 */
class EntryClassFilter extends AbstractClassFilter {

    @Override
    public boolean matches(BciClassContext context) {
        // A null loader means the bootstrap loader, so classes it loads are never accepted.
        return context.getClassLoader() != null
                && !context.getClassName().startsWith(BinaryRemotingInstrumentor.prefix);
    }
}
