/*
 * Keeps the kernel's service context in one volatile field and derives everything else from it on
 * demand: the engine, the JVM Instrumentation and whether retransformation is possible. Before
 * setServiceContext runs, all of these read as null or false. Retransform requests queue in
 * RetransformScheduler until flush finds the engine and registry willing. Reported properties are
 * kept in insertion order. Subclasses decide which classes are modifiable and build the log and
 * transaction monitors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorContext;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyGuard;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.ErrorLogger;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the service that holds the JVM's instrumentation. When the kernel gives it its services it connects
 * the engine (the InstrumentationContext service) to itself, so that the engine's transformer is installed and its
 * retransformations go through the service, which holds them back while the engine asks for it. The errors that
 * interceptors throw, which the dispatcher catches, go with their site to the agent's error handler, which logs them
 * and checks them against the error rules, then to SafetyGuard.
 */
public abstract class BaseInstrumentationService implements AgentService, InstrumentationManager {

    private static final Logger logger = Logger.getLogger(BaseInstrumentationService.class);

    /**
     * volatile, because setServiceContext may run on a different thread from the readers. Every
     * reader copies the field to a local before its null check.
     */
    private volatile ServiceContext services;
    /**
     * Written only by subclasses through setRetransformEnabled. This class just returns it and
     * never consults it itself.
     */
    private volatile boolean retransformEnabled;
    /**
     * LinkedHashMap keeps the order in which properties were reported. It is guarded by its own
     * monitor, not by the service's.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    /** The agent's error handler for the interceptors' failures, logging to this class's logger. */
    private static final ErrorHandler interceptorErrors = new AgentErrorHandler(new ErrorLogger() {
        public String getName() {
            return logger.getName();
        }

        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        public void debug(String message) {
            logger.debug(message);
        }

        public void log(Object message, Throwable t, Level level) {
            logger.log(level, message, t);
        }
    });

    /** The retransformations asked for while the engine holds them back; done when it no longer does. */
    protected final RetransformScheduler retransformScheduler = new RetransformScheduler();

    protected class RetransformScheduler {
        /**
         * Guarded by the scheduler's monitor. Scheduling the same class twice queues it twice,
         * since the list keeps duplicates.
         */
        private final List<ClassTransformEntry> scheduled = new ArrayList<ClassTransformEntry>();

        public synchronized void schedule(RetransformCallback callback, Class<?>[] classes) {
            // A null array throws NullPointerException before anything is queued.
            for (Class<?> c : classes) {
                scheduled.add(new ClassTransformEntry(c, callback));
            }
        }

        public void flush() {
            InstrumentationContext context = engine();
            // && binds tighter than ||, so flush waits when an engine exists and defers
            // retransforms, or whenever the registry forbids them. With no engine, only the
            // registry decides. Queued entries stay for a later flush.
            if (context != null && context.isDeferRetransform() || !InstrumentationRegistry.isRetransformAllowed()) {
                return;
            }
            ClassTransformEntry[] entries;
            // The queue is copied and cleared under the lock, then retransformed outside it, so
            // schedule is never blocked by a retransform. Entries added in the meantime wait for
            // the next flush.
            synchronized (this) {
                entries = scheduled.toArray(new ClassTransformEntry[0]);
                scheduled.clear();
            }
            if (entries.length > 0) {
                retransformAll(entries);
            }
        }
    }

    public void setServiceContext(ServiceContext services) {
        // Stored first, because engine() and getInstrumentation() below read it.
        this.services = services;
        InstrumentationContext context = engine();
        // The engine is handed this service only when it is a FullBciEngine and the JVM supplied
        // an Instrumentation.
        if (context instanceof FullBciEngine && getInstrumentation() != null) {
            ((FullBciEngine) context).setInstrumentationManager(this);
        }
        BaseMethodInterceptorDelegatorBoot.setErrorHandler((env, siteId) -> {
            // The order matters: the failing site is set before the handler logs, and SafetyGuard
            // is told last, after logging.
            ErrorContext.setSite(siteId);
            interceptorErrors.safeHandleError("interceptor failed in " + env, env.getThrownException(), Level.ERROR);
            SafetyGuard.reportMethod(env);
        });
    }

    public ServiceContext getServices() {
        return services;
    }

    private InstrumentationContext engine() {
        ServiceContext s = services;
        // Null until setServiceContext has run, and also when the context has no engine
        // registered.
        return s == null ? null : (InstrumentationContext) s.getService(InstrumentationContext.class);
    }

    public Instrumentation getInstrumentation() {
        ServiceContext s = services;
        return s == null ? null : s.getInstrumentation();
    }

    /** Whether classes can be retransformed: the JVM's instrumentation is there and supports it. */
    public boolean isEnabled() {
        // Short-circuits to false before a context is set, so isRetransformSupported is asked only
        // when an Instrumentation exists.
        return getInstrumentation() != null && isRetransformSupported();
    }

    protected void setRetransformEnabled(boolean retransformEnabled) {
        this.retransformEnabled = retransformEnabled;
    }

    public boolean isRetransformEnabled() {
        return retransformEnabled;
    }

    protected abstract boolean isModifiable(Class<?> type);

    protected Class<?>[] filterModifiable(Class<?>[] classes) {
        // Null elements are skipped, so the result can be shorter than the input, and empty when
        // no class qualifies.
        List<Class<?>> modifiable = new ArrayList<Class<?>>(classes.length);
        for (Class<?> c : classes) {
            if (c != null && isModifiable(c)) {
                modifiable.add(c);
            }
        }
        return modifiable.toArray(new Class<?>[0]);
    }

    /** Records a property of the instrumentation (such as how the transformer was installed) and logs it. */
    protected void reportProperty(String name, String value) {
        // Only the put is locked. The log line is written outside the lock, so two concurrent
        // reports may log in either order.
        synchronized (properties) {
            properties.put(name, value);
        }
        logger.info(name + '=' + value);
    }

    public abstract LogMonitor createLogMonitor(AgentLogger logger, String name, String category, String subsystem,
                                                String path, String time);

    public abstract TransactionMonitor2 createTransactionMonitor(CommonServices commonServices,
                                                                 IConfigurationChannel channel, EnvironmentInfo info);
}
