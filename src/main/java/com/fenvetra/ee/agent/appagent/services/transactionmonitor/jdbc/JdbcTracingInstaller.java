/*
 * Static helper with no state that registers a ConsoleDebugListener on the given instrumentation
 * context; the class cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Has the engine print each class it weaves, when JDBC tracing is switched on.
 */
final class JdbcTracingInstaller {
    private JdbcTracingInstaller() {
    }

    static void install(InstrumentationContext instrumentation) {
        instrumentation.addEventListener(new ConsoleDebugListener());
    }
}
