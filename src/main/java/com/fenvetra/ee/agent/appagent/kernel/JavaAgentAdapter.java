package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBridge;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentEventHandle;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.SafetyGuard;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSink;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.DebugEventSink;
import com.fenvetra.ee.agent.util.ErrorLogger;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * AgentInterface for access to common agent services and capabilities.
 */
class JavaAgentAdapter implements AgentBridge {

    /**
     * Agent Reference
     */
    private final JavaAgent agent;

    private static final String factoryMethodName;

    /**
     * Transaction Monitor Service
     */
    private volatile ConfigurationProvider transactionMonitor;

    // Decode the name of the static factory method
    static {
        char[] alphabet = "".toCharArray();


        for (int i1 = 0, bufferLength = alphabet.length, chunkLength = bufferLength; chunkLength > i1; i1++) {
            char toBeSwapped = alphabet[i1];
            switch (i1 % 5) {
                case 0:
                    toBeSwapped ^= 0xa;
                    break;
                case 1:
                    toBeSwapped ^= 0x62;
                    break;
                case 2:
                    toBeSwapped ^= 0x74;
                    break;
                case 3:
                    toBeSwapped ^= 0x7d;
                    break;
                default:
                    toBeSwapped ^= 0x28;
                    break;
            }
            alphabet[i1] = toBeSwapped;
        }
        factoryMethodName = new String(alphabet).intern();
    }

    /**
     * Create an adapter for the given agent
     *
     * @param agt the agent instance
     */
    JavaAgentAdapter(JavaAgent agt) {
        agent = agt;
    }


    /**
     * Retrieve a running AgentService by name
     *
     * @param serviceClass the name of the service
     * @return the specified service, or null if it does not exist
     */
    public AgentService getService(String serviceClass) {
        AgentService service = null;
        Map services = agent.getKernel()
                .getLifeCycleManager().getServices();
        if (services != null) {
            service = (AgentService)services.get(serviceClass);
        }
        return service;
    }


    /**
     * Register as a ConfigPropertyListener with a ConfigManager
     *
     * @param serviceClass     the service to register the listener against
     * @param propertyName     the name of the property to listen to
     * @param listener the ConfigPropertyListener to register against the ConfigManager
     */
    public void registerConfigListener(String serviceClass, String propertyName, ServicePropertyListener listener) {
        agent.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(serviceClass, propertyName, listener);
    }

    /**
     * @return IconfigManager for this agent
     */
    public IConfigManager getConfigManager2() {
        return agent.getKernel().getConfigManager();
    }

    /**
     * Tell if the agent is enabled
     *
     * @return boolean true if the agent is enabled, false othewise.
     */
    public boolean isAgentEnabled() {
        return AgentContext.getInstance().isEnabled();
    }

    /**
     * Determine if the agent is running at JVM init
     *
     * @return boolean true if the agent is running during JVM init, false otherwise.
     */
    public boolean isRunningAtJvmInit() {
        return AgentEntryPoint.isRunningAtJVMInit();
    }

    /**
     * Get the agent's environment info
     *
     * @return the environment info of the agent configuration
     */
    public EnvironmentInfo getConfigurationReader() {
        return AgentConfiguration.getScheduler();
    }


    public AgentConfiguration getConfigurationProvider() {
    	return AgentConfiguration.getInstance();
    }

    /**
     * Get the runtime configuration
     *
     * @return The runtime environmentinfo object
     */
    public EnvironmentInfo getRuntimeConfiguration() {
        return AgentConfiguration.getScheduler();
    }

    /**
     * Return the agent environment info object
     *
     * @return environment object for accessing configuration properties
     */
    public EnvironmentInfo getAgentConfiguration() {
        return AgentConfiguration.getScheduler();
    }

    /**
     * Report an error externally to this agent.
     *
     * @param sink ErrorSink representing the error.
     */
    public void reportError(ErrorSink sink) {
        TransactionMonitorService3.getTransactionMonitor().getErrorService().record(ErrorRecorder.createErrorInfo(sink, null));
    }

    /**
     * Get the Agents configuration channeler
     *
     * @return IConfigurationChannel reference of the transaction monitor.
     */
    public IConfigurationChannel getConfigurationChannel() {
        return getTransactionMonitor().getConfigurationChannel();
    }


    /**
     * Create an agent event
     *
     * @param messageType the type of event to create
     * @param id          the id of the event source
     * @param eventData   the data representing the event
     * @param services    reference to all agent services
     * @param env         reference to the EnvironmentInfo
     * @return handle for the created event
     */
    public AgentEventHandle createAgentEvent(int messageType, long id, AgentEventData eventData, ServiceContext services, EnvironmentInfo env) {
        return new AgentEventSender(messageType, id, eventData, services, env);
    }

    /**
     * Create an agent event
     *
     * @param eventData   the data representing the event
     * @param services    reference to all agent services
     * @param env         reference to the EnvironmentInfo
     * @return handle for the created event
     */
    public AgentEventHandle createAgentEvent(AgentEventData eventData, ServiceContext services, EnvironmentInfo env) {
        return new AgentEventSender(eventData, services, env);
    }

    /**
     * Instantiate an object of the specified class reflectively
     *
     * @param className the class name to instantiate
     */
    public Object newInstanceOf(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return Class.forName(className).newInstance();
    }

    /**
     * Invoke the static no-argument factory method of the specified class
     *
     * @param className the class name holding the factory method
     */
    public Object invokeStaticFactory(String className) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return Class.forName(className).getMethod(factoryMethodName).invoke(null);
    }

    /**
     * Return true if transformation debug messages should be sent
     *
     * @return true if transformation debug sinks are listening
     */
    public boolean isTransformationDebugEnabled() {
        return AgentDebugEventSender.hasTransformationListeners;
    }

    /**
     * Return a DebugSink for sending debug messages to
     *
     * @return a DebugEventSender
     */
    public DebugEventSink getDebugEventSender() {
        return AgentDebugEventSender.getInstance();
    }

    /**
     * Return true if Log debug messages should be sent
     *
     * @return true if Log debug sinks are listening
     */
    public boolean isLogDebugEnabled() {
        return AgentDebugEventSender.hasLogListeners;
    }

    public void reportDiagnostic(String message, String payload, int messageType, Class componentClass) {
        SafetyGuard.report(message, payload, messageType, componentClass);
    }

    public void reportExecutionError(MethodExecutionEnvironment env) {
        SafetyGuard.reportMethod(env);
    }

    public ConfigurationProvider getTransactionMonitor() {
        if (transactionMonitor == null) {
            transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
        }
        return transactionMonitor;
    }

    public void setTransactionMonitor(ConfigurationProvider configurationProvider) {
        this.transactionMonitor = configurationProvider;
    }

    public ErrorHandler createErrorHandler(ErrorLogger logger) {
        return new AgentErrorHandler(logger);
    }
}
