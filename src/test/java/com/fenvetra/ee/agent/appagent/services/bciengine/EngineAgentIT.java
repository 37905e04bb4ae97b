/*
 * Exercises the running agent end to end through an InstrumentationSession on the kernel's engine.
 * Committed bindings must reach classes loaded before them and classes loaded after them. They
 * must also stop firing while the kernel's services are disabled and survive a failing
 * interceptor. The interceptor writes to the shared RecordingInterceptor.events list, which is
 * emptied after each test, and each test compares that list with the exact calls it made after
 * binding.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.RecordingInterceptor.Failing;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.function.IntFunction;

import static com.fenvetra.ee.agent.appagent.services.bciengine.RecordingInterceptor.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in a JVM started with the built agent jar (-javaagent, failsafe after package): the kernel has started the
 * engine and the instrumentation service, and committed the initial registration; the tests bind interceptors
 * through the started kernel's engine.
 */
class EngineAgentIT {

    /**
     * Held as a string so nothing in this class loads LateTarget before its binding is committed;
     * a class literal would have to load it.
     */
    private static final String LATE = "com.fenvetra.ee.agent.appagent.services.bciengine.LateTarget";

    private final LifecycleRegistry lifeCycle = JavaAgent.getInstance().getKernel().getLifeCycleManager();
    private final ServiceContext services = lifeCycle.getServiceContext();
    private final InstrumentationSession session = new InstrumentationSession(Logger.getLogger("it"),
            (IBciEngine) services.getService(IBciEngine.class));

    @AfterEach
    void clear() {
        events.clear();
    }

    /**
     * Runs one full begin, add, commit round per binding; the first test commits two rounds in a
     * row and expects both bindings to stay in force.
     */
    private void bind(String className, String method, Class<?> interceptor) {
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatchRule(className, new String[]{method}), interceptor));
        session.commit();
    }

    private boolean isLoaded(String className) {
        for (Class<?> c : services.getInstrumentation().getAllLoadedClasses()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void interceptorSeesCallsOfAClassLoadedBeforeTheBindingAndOfOneLoadedAfter() throws Exception {
        EarlyTarget early = new EarlyTarget();
        // This call comes before any binding, so it must leave no event; the expected list starts
        // with the call made after binding.
        assertEquals("2.50", early.apply(250));
        assertFalse(isLoaded(LATE));

        bind(EarlyTarget.class.getName(), "apply", RecordingInterceptor.class);
        bind(LATE, "apply", RecordingInterceptor.class);
        assertEquals("2.50", early.apply(250));
        assertEquals("negative", assertThrows(IllegalArgumentException.class, () -> early.apply(-1)).getMessage());
        @SuppressWarnings("unchecked")
        IntFunction<String> late = (IntFunction<String>) Class.forName(LATE).getDeclaredConstructor().newInstance();
        assertEquals("7/", late.apply(7));
        assertEquals("negative", assertThrows(IllegalArgumentException.class, () -> late.apply(-7)).getMessage());

        // Each call gives two lines: a begin with its argument, and an end with the state begin
        // returned, the return value or null, and the exception message or a dash.
        assertEquals(Arrays.asList("begin apply[250]", "end state-apply 2.50 -", "begin apply[-1]",
                "end state-apply null negative", "begin apply[7]", "end state-apply 7/ -", "begin apply[-7]",
                "end state-apply null negative"), events);
    }

    @Test
    void disablingTheAgentStopsTheInterceptors() {
        bind(EarlyTarget.class.getName(), "label", RecordingInterceptor.class);
        lifeCycle.disableServices();
        // The finally re-enables the services even when an assertion fails, so later tests do not
        // run with interception off.
        try {
            assertEquals("#3", new EarlyTarget().label(3));
            assertTrue(events.isEmpty());
        } finally {
            lifeCycle.enableServices();
        }
        assertEquals("#4", new EarlyTarget().label(4));
        assertEquals(Arrays.asList("begin label[4]", "end state-label #4 -"), events);
    }

    @Test
    void aFailingInterceptorLeavesTheCallAndTheOtherInterceptorsAndIsCounted() {
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatchRule(EarlyTarget.class.getName(),
                new String[]{"halve"}), Failing.class));
        session.addBinding(new InterceptorBinding(new MethodMatchRule(EarlyTarget.class.getName(),
                new String[]{"halve"}), RecordingInterceptor.class));
        session.commit();
        // The error count is global, so the test compares against a snapshot taken just before the
        // call rather than an absolute number.
        long handled = AgentErrorHandler.getDebugErrorCount();

        // Failing, with priority 9000, throws in its begin. The call must still return 42 / 2 =
        // 21, the fault must be counted exactly once, and the recorder must still log the begin
        // and end of the call.
        assertEquals(21, new EarlyTarget().halve(42));
        assertEquals(handled + 1, AgentErrorHandler.getDebugErrorCount());
        assertEquals(Arrays.asList("begin halve[42]", "end state-halve 21 -"), events);
    }
}

/** Loaded by the first test before any binding names it. */
class EarlyTarget implements IntFunction<String> {
    public String apply(int cents) {
        if (cents < 0) {
            throw new IllegalArgumentException("negative");
        }
        // Integer division and remainder split the cents; for example, 250 gives 2 and 50, so the
        // result is "2.50".
        return cents / 100 + "." + cents % 100;
    }

    public String label(int n) {
        return "#" + n;
    }

    public int halve(int n) {
        return n / 2;
    }
}

/** Loaded only by name, after its binding is committed. */
class LateTarget implements IntFunction<String> {
    public String apply(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("negative");
        }
        return n + "/";
    }
}
