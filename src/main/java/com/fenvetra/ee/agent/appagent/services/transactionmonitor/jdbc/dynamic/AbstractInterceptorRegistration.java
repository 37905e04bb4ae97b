/*
 * Base interceptor that does nothing on method entry. On every method end, whether or not the
 * method threw, it passes the intercepted class name to a replaceable handler. The handler field
 * is volatile, so a handler set on one thread is seen by the threads running intercepted code;
 * until one is set, calls are ignored. newPropertyWriter builds the writer for the file of class
 * names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigPropertyWriter;

import java.io.File;
import java.util.function.Consumer;

/**
 * An interceptor of the dynamic JDBC monitor's discovery bindings: each time a bound method of a class runs, it hands
 * the class's name to its handler, which has the class instrumented and its name saved.
 */
public abstract class AbstractInterceptorRegistration extends AFastMethodInterceptor {

    /** The file of the agent's runtime directory (else its configuration directory) that the names are saved in. */
    private static final String CLASS_NAMES_FILE = "jdbc-classes.properties";

    private volatile Consumer<String> handler;

    public void setHandler(Consumer<String> handler) {
        this.handler = handler;
    }

    /** A writer of the discovered class names, kept under their key in the agent's saved properties. */
    static ConfigPropertyWriter newPropertyWriter() {
        AgentContext context = AgentContext.getInstance();
        String directory = context == null ? null
                : context.getRuntimeDirectory() != null ? context.getRuntimeDirectory() : context.getConfigDirectory();
        return new ConfigPropertyWriter(new File(directory, CLASS_NAMES_FILE));
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int siteId) {
        return null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public void onMethodEnd(Object beginState, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        // Read once into a local, so a concurrent setHandler cannot swap the handler between the
        // null check and the call.
        Consumer<String> current = handler;
        if (current != null) {
            current.accept(className);
        }
    }
}
