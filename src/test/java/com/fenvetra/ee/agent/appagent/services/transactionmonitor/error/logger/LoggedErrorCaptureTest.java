/*
 * Tests for the error side of the transaction monitor that a kernel fixture starts once for the
 * whole class. One test drives the log4j logger interceptor by hand and finds the resulting error
 * record on the collector's queue. The others work on the same service through
 * TransactionMonitorService3's static monitor: the collector's registration limit, redirect pages
 * applied and dropped with the controller's error configuration, and custom logger definitions
 * turned into interceptor bindings. All tests share that one collector, queue and registry. Any
 * state a test changes, such as the registration limit, is put back in a finally block so that
 * later tests see the usual behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RootCauseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.RedirectPageRule;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A log4j logging call that passes a throwable, as the engine hands it to the logger interceptor, becomes an error
 * on the error service's queue.
 */
class LoggedErrorCaptureTest {

    private static KernelFixture agent;

    @BeforeAll
    static void startMonitor() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // The returned monitor is not kept: every test reaches the running service through
        // TransactionMonitorService3.getTransactionMonitor().
        agent.startServices("transactionmonitor");
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    @Test
    void loggedExceptionIsQueuedWithItsMessageAndStack() {
        // The engine's begin and end calls are made directly with the same receiver, class name,
        // arguments and begin state, as an instrumented call would produce them.
        Log4jExceptionInterceptor interceptor = new Log4jExceptionInterceptor();
        org.apache.log4j.Logger appLogger = org.apache.log4j.Logger.getLogger("shop.orders");
        IllegalStateException failure = new IllegalStateException("order 42 failed");
        // The throwable is the second argument, as in log4j's error(Object, Throwable); the
        // message argument becomes the start of the description.
        Object[] params = {"cannot place order", failure};

        // The class name given is Category, the log4j class that declares error; the Logger
        // instance is still the receiver.
        Object state = interceptor.onMethodBeginTracked(appLogger, "org.apache.log4j.Category", "error", params, 7);
        interceptor.onMethodEndTracked(state, appLogger, "org.apache.log4j.Category", "error", params, null, null, 7);

        // Other tests record errors on the same dispatcher, so the record is picked out by its
        // message text rather than by its position in the queue.
        List<ErrorRecord> queued = new ArrayList<ErrorRecord>(TransactionMonitorService3.getTransactionMonitor()
                .getErrorService().getExceptionFilter().getDispatcher().getQueue());
        ErrorRecord error = null;
        for (ErrorRecord candidate : queued) {
            if (String.valueOf(candidate.getDescription()).contains("order 42 failed")) {
                error = candidate;
            }
        }
        assertNotNull(error, String.valueOf(queued));
        assertEquals("order 42 failed", error.getMessage());
        assertEquals(ErrorType.THROWABLE, error.getErrorType());
        String description = error.getDescription();
        assertTrue(description.startsWith("cannot place order"), description);
        assertTrue(description.contains(IllegalStateException.class.getName()), description);
        // The description carries the stack trace, so this test method's own frame, written as the
        // method name followed by "(", must appear in it.
        assertTrue(description.contains(getClass().getName() + ".loggedExceptionIsQueuedWithItsMessageAndStack("), description);
    }

    // ---- the error service's collector and the controller's error configuration ----

    /** Past the registration limit a new error stays unregistered, but the known errors of its batch still count. */
    @Test
    void batchPastTheRegistrationLimitStillCountsItsKnownErrors() throws Exception {
        ErrorCollector collector = TransactionMonitorService3.getTransactionMonitor().getErrorService()
                .getExceptionFilter().getDispatcher();
        ErrorMetrics metrics = TransactionMonitorService3.getTransactionMonitor().getErrorMetrics();
        ErrorRecord known = new HttpErrorMarker(new RedirectPageRule("limit known", null), "/error");
        // run() drains the recorded errors on this thread, so the id can be checked right after
        // it.
        collector.recordError(known);
        collector.run();
        assertTrue(known.getId() > 0, String.valueOf(known));
        // The limit is set to the number of ids already registered; the assertions below expect
        // exactly one more new error to register and the next one to stay at -1.
        Method setLimit = ErrorCollector.class.getDeclaredMethod("setRegistrationLimit", int.class);
        setLimit.setAccessible(true);
        setLimit.invoke(null, collector.getRegisteredIds().size());
        try {
            ErrorRecord first = new HttpErrorMarker(new RedirectPageRule("limit first", null), "/error");
            ErrorRecord second = new HttpErrorMarker(new RedirectPageRule("limit second", null), "/error");
            long counted = metrics.getHttpPageErrors();
            // The known error comes last in the batch, after the one that is refused, so counting
            // must carry on past that refusal.
            for (ErrorRecord error : Arrays.asList(first, second, known)) {
                collector.recordError(error);
            }
            collector.run();
            assertTrue(first.getId() > 0 && second.getId() == -1L, first + " " + second);
            // Worked count: first adds 1 and known adds 1, while second is not counted, so the
            // total goes from counted to counted + 2.
            assertEquals(counted + 2, metrics.getHttpPageErrors(), "the first new error and the known one");
        } finally {
            // The limit is set back to 500 even when an assertion fails, because the collector
            // outlives this test.
            setLimit.invoke(null, 500);
        }
    }

    /**
     * A configuration without custom loggers applies its redirect pages; the next that drops the last page leaves no
     * page rule in force (on the wire an empty list is none, read as null).
     */
    @Test
    void redirectPagesApplyAndDropWithTheConfiguration() throws Exception {
        ErrorMonitorService errors = TransactionMonitorService3.getTransactionMonitor().getErrorService();
        ErrorRedirectPage page = new ErrorRedirectPage();
        set(page, "name", "login failed");
        set(page, "match", new StringMatch(StringMatchType.CONTAINS, "/login-error"));
        errors.applyConfiguration(errorConfiguration(new ErrorRedirectPage[]{page}));
        assertEquals(1, errors.getRedirectPages().length);
        // A null page array is how an empty list arrives from the wire; applying it must leave an
        // empty array, not the previous page.
        errors.applyConfiguration(errorConfiguration(null));
        assertEquals(0, errors.getRedirectPages().length);
    }

    /** A custom logger whose method takes no parameter can't pass the exception: it is skipped, the next one bound. */
    @Test
    void customLoggerWithoutParametersIsSkipped() throws Exception {
        CustomLoggerConfigurator loggers = TransactionMonitorService3.getTransactionMonitor().getErrorService()
                .getLoggerRegistry();
        // flush has no parameter types, so it has nowhere to pass the exception; fail takes a
        // Throwable.
        loggers.addLoggerDefinitions(new CustomLoggerDefinition[]{customLogger("flush", null),
                customLogger("fail", new String[]{"java.lang.Throwable"})});
        int bound = 0;
        for (InterceptorBinding binding : TransactionMonitorService3.getTransactionMonitor().getBciEngine()
                .getInterceptorRegistry().getAllBindings()) {
            // Only ArgumentInterceptor bindings are counted, so other interceptors already bound
            // by the monitor do not change the result.
            bound += binding.getInterceptorClass() == ArgumentInterceptor.class ? 1 : 0;
        }
        loggers.addLoggerDefinitions(new CustomLoggerDefinition[0]);
        assertEquals(1, bound);
    }

    /** The error configuration the controller sends with these redirect pages, the other settings at their defaults. */
    private static ErrorConfiguration errorConfiguration(ErrorRedirectPage[] pages) throws Exception {
        ErrorConfiguration config = new ErrorConfiguration();
        set(config, "errorRedirectPages", pages);
        set(config, "captureLoggerErrorAndFatalMessages", true);
        set(config, "markTransactionAsErrorOnErrorMessageLog", true);
        set(config, "maxFramesInRootCause", RootCauseConfig.getMaxFrames());
        return config;
    }

    private static CustomLoggerDefinition customLogger(String method, String[] parameterTypes) throws Exception {
        POJOMethodDefinition definition = new POJOMethodDefinition();
        definition.setClassName("shop.AuditLog");
        set(definition, "methodName", method);
        definition.setMethodParameterTypes(parameterTypes);
        CustomLoggerDefinition logger = new CustomLoggerDefinition();
        set(logger, "definition", definition);
        return logger;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the target's own class, so each field name passed in must
        // be declared there and not in a superclass.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
