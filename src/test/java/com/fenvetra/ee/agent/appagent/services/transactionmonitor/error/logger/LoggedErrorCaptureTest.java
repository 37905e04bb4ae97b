package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.controller.api.constants.AgentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A log4j logging call that passes a throwable, as the engine hands it to the logger interceptor, becomes an error
 * on the error service's queue.
 */
class LoggedErrorCaptureTest {

    private static ControllerStandIn controller;
    private static IAgentKernel kernel;

    @BeforeAll
    static void startMonitor() throws Exception {
        controller = new ControllerStandIn(0);
        controller.start();
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        new JavaAgent().initialize(Files.createTempDirectory("agent-install").toString(), null,
                new DefaultAgentBootstrap("appName=shop,tierName=web,nodeName=node-1"), AgentType.APP_AGENT);
        kernel = JavaAgent.getInstance().getKernel();
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        registry.addEnabledService("transactionmonitor", TransactionMonitorService3.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        LifeCycleManager lifeCycleManager = (LifeCycleManager) kernel.getLifeCycleManager();
        lifeCycleManager.startServices(Collections.singletonList("transactionmonitor"));
        lifeCycleManager.notifyAllServicesStarted();
    }

    @AfterAll
    static void stop() {
        kernel.getLifeCycleManager().shutdown();
        kernel.getConfigManager().shutdown();
        controller.stop();
    }

    @Test
    void loggedExceptionIsQueuedWithItsMessageAndStack() {
        Log4jExceptionInterceptor interceptor = new Log4jExceptionInterceptor();
        org.apache.log4j.Logger appLogger = org.apache.log4j.Logger.getLogger("shop.orders");
        IllegalStateException failure = new IllegalStateException("order 42 failed");
        Object[] params = {"cannot place order", failure};

        Object state = interceptor.onMethodBeginTracked(appLogger, "org.apache.log4j.Category", "error", params, 7);
        interceptor.onMethodEndTracked(state, appLogger, "org.apache.log4j.Category", "error", params, null, null, 7);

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
        assertTrue(description.contains(getClass().getName() + ".loggedExceptionIsQueuedWithItsMessageAndStack("), description);
    }
}
