/*
 * install reads "class#method" values from the properties and, when
 * SnapshotService.interceptorEnabled is set, registers this instance with the fast interceptor
 * registry and adds one method binding per valid value. At run time, a call to a bound method sets
 * the capture-requested flag on the current transaction, and the snapshot decision later reads
 * that flag. The end hook does nothing, so only method entry matters.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Snapshots every transaction that calls one of the methods the snapshot service's properties name as
 * "class#method": when the service's interceptor switch is on, it is bound to those methods, and a call asks the
 * running transaction for a snapshot.
 */
public class EntryInterceptor extends AbstractBciInterceptor {

    private static final Logger logger = Logger.getLogger(EntryInterceptor.class);

    /** Binds the interceptor to the methods named in the properties, when the interceptor switch is on. */
    public void install(InstrumentationContext context, Map<String, String> properties) {
        // The switch is read only at install time, so turning it on later binds nothing until
        // install runs again.
        if (!SnapshotService.interceptorEnabled) {
            return;
        }
        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        // Only the values are parsed; the keys play no part.
        for (String value : properties.values()) {
            int hash = value != null ? value.indexOf('#') : -1;
            // The class part must be non-empty and at least one character must follow the first
            // '#'. For example, "com.x.Foo#bar" gives class com.x.Foo and method bar. "#bar",
            // "Foo#" and "Foo" are skipped, and "A#b#c" gives method "b#c".
            if (hash > 0 && hash < value.length() - 1) {
                bindings.add(new InterceptorBinding(new MethodMatchRule(value.substring(0, hash).trim(),
                        new String[] {value.substring(hash + 1).trim()}), EntryInterceptor.class));
            }
        }
        if (!bindings.isEmpty()) {
            // The instance is registered before the bindings are added, so instrumented calls can
            // find it as soon as they are bound.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(this);
            context.getInterceptorRegistry().addBindings(bindings);
            logger.info("snapshot entry methods bound: " + bindings.size());
        }
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int siteId) {
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // A call made outside any transaction has no effect.
        if (transaction != null) {
            transaction.setCaptureRequested(true);
        }
        // No begin state is needed, because onMethodEndTracked does nothing.
        return null;
    }

    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.SNAPSHOT_ENTRY;
    }

    public String getName() {
        return "snapshot entry";
    }

    public String getDescription() {
        return "asks the running transaction for a snapshot";
    }
}
