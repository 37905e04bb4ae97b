/*
 * Declares what code outside the kernel can ask of the running agent: service lookup, property
 * listeners, configuration views, events, reflective creation, diagnostics and the transaction
 * monitor.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSink;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.DebugEventSink;
import com.fenvetra.ee.agent.util.ErrorLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.lang.reflect.InvocationTargetException;

/**
 * The running agent as seen from code outside the kernel: its services, configuration, events and diagnostics.
 */
public interface AgentBridge {

    AgentService getService(String serviceName);

    /**
     * The listener is registered for one property under the named service.
     */
    void registerConfigListener(String serviceName, String propertyName, ServicePropertyListener listener);

    IConfigManager getConfigManager2();

    boolean isAgentEnabled();

    boolean isRunningAtJvmInit();

    /**
     * Three views return EnvironmentInfo: the configuration reader, the runtime configuration and
     * the agent configuration.
     */
    EnvironmentInfo getConfigurationReader();

    AgentConfiguration getConfigurationProvider();

    EnvironmentInfo getRuntimeConfiguration();

    EnvironmentInfo getAgentConfiguration();

    void reportError(ErrorSink sink);

    IConfigurationChannel getConfigurationChannel();

    /**
     * This overload takes a message type and id; the one below takes only the event data and
     * context.
     */
    AgentEventHandle createAgentEvent(int messageType, long id, AgentEventData eventData, ServiceContext services,
                                      EnvironmentInfo env);

    AgentEventHandle createAgentEvent(AgentEventData eventData, ServiceContext services, EnvironmentInfo env);

    /**
     * Declares the checked exceptions of loading a class by name and creating it reflectively,
     * which callers must handle.
     */
    Object newInstanceOf(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException;

    /**
     * Adds the exceptions of finding and invoking a method reflectively to those of newInstanceOf.
     */
    Object invokeStaticFactory(String className) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException;

    boolean isTransformationDebugEnabled();

    DebugEventSink getDebugEventSender();

    boolean isLogDebugEnabled();

    void reportDiagnostic(String message, String payload, int messageType, Class componentClass);

    void reportExecutionError(MethodExecutionEnvironment env);

    ConfigurationProvider getTransactionMonitor();

    /**
     * Paired with getTransactionMonitor; both use the ConfigurationProvider type.
     */
    void setTransactionMonitor(ConfigurationProvider configurationProvider);

    ErrorHandler createErrorHandler(ErrorLogger logger);
}
