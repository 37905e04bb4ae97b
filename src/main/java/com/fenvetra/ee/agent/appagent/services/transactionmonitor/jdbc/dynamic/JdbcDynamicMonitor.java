package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassSetChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigPropertyWriter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.javaspecific.Flag;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Set;

/**
 * Starts and stops the JDBC statement instrumentation. Once the instrumentation is
 * active, a flush task is scheduled after the configured number of minutes.
 */
@Deprecated
public class JdbcDynamicMonitor
    extends BaseRuleSet
    implements BciEventListener, ClassSetChangeListener {

    private static final Logger log;

    private final JdbcMonitorConfig config;
    private final InterceptorBinding entryInterceptor;
    private final InterceptorBinding exitInterceptor;
    private final JdbcDynamicRuleSetB classRuleSet;
    private final JdbcDynamicRuleSetA methodRuleSet;
    private final BoundedCache<String, Boolean> pendingClasses = new BoundedCache<String, Boolean>();
    private final BooleanFlag startGate = new Flag(false);
    private final BooleanFlag flushGate = new Flag(false);

    private static final String[] messages = {unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars(""))};

    static {
        log = Logger.getLogger(unmask(toKeyedChars("")));
    }

    /**
     * Creates the monitor and registers its interceptors.
     *
     * @param pContext The instrumentation context to use.
     * @param pConfig  The configuration to use.
     */
    public JdbcDynamicMonitor(InstrumentationContext pContext, JdbcMonitorConfig pConfig) {
        super(log, pContext, false);

        boolean toggleEnabled = AgentFlags.state != 0;

        config = pConfig;

        ArgumentFilter args = new ArgumentFilter(null);
        ClassFilter filter = new ClassFilter();
        MethodFilter mthds = new MethodFilter();
        ExitInterceptor exitHandler = new ExitInterceptor(null);

        classRuleSet = new JdbcDynamicRuleSetB(pContext, config.getRuleSet());
        StatementInterceptorRegistration statementRegistration = new StatementInterceptorRegistration();
        statementRegistration.setHandler(new ClassLoadHandler(this));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(statementRegistration);
        MatchCriteria2 entryCriteria = new MatchCriteria2(mthds, args, filter,
            new CompositeAdvice(getClassInstrumentation(), exitHandler));
        entryInterceptor = new InterceptorBinding(entryCriteria, StatementInterceptorRegistration.class, true);

        methodRuleSet = new JdbcDynamicRuleSetA(pContext, config.getRuleSet());
        PreparedStatementInterceptorRegistration preparedRegistration = new PreparedStatementInterceptorRegistration();
        preparedRegistration.setHandler(new MethodLoadHandler(this));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(preparedRegistration);
        MatchCriteria2 exitCriteria = new MatchCriteria2(mthds, args, filter,
            new CompositeAdvice(getMethodInstrumentation(), exitHandler));
        exitInterceptor = new InterceptorBinding(exitCriteria, PreparedStatementInterceptorRegistration.class, true);

        if (toggleEnabled) {
            AgentFlags.enabled = !AgentFlags.enabled;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void classProcessed(BciClassContext pContext, BciContext pFrameworkContext) {
        if (pContext != null && pContext.getClassName() != null) {
            registerClass(pContext.getClassName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pointProcessed(BciClassContext pContext, BciInstrumentationPoint pInstrumentPoint, BciTransformation pTransformation, BciContext pFrameworkContext) {
        if (pContext != null && pContext.getClassName() != null) {
            registerClass(pContext.getClassName());
        }
    }

    /**
     * Registers the specified class as a new concrete implementation.
     *
     * @param pClassName The name of the class being registered.
     */
    void registerClass(String pClassName) {
        // check if this concrete class is new
        Boolean known = pendingClasses.putIfAbsent(pClassName, Boolean.TRUE);

        if (known == null) {
            // switch to this implementation
            JdbcTransactionContext.switchImplementation(pClassName);

            // try to start the monitor
            if (startMonitoring()) {
                final String startMsg = messages[15];
                log.info(startMsg
                    + pClassName + "");
                if (AgentFlags.state == 0) return;
            }

            // report that the monitor was not started
            if (log.isDebugEnabled()) {
                log.debug(messages[16]
                    + pClassName + messages[14]);
            }
        }
    }

    /**
     * Tries to start the JDBC statement recording.
     *
     * @return <code>true</code> if the monitoring was started.
     */
    public boolean startMonitoring() {
        boolean success = false;

        // check if the monitor needs to be started
        boolean starting = startGate.compareAndSet(false, true);
        if (starting) {
            try {
                begin();
                addBinding(entryInterceptor);
                addBinding(exitInterceptor);

                // commit any changes
                success = commit();
                if (success) {
                    flushGate.set(false); // allow the flush to be scheduled again
                }
            } catch (InstrumentationException e) {
                final String startMsg = this.getClass().getSimpleName();
                e.log(log, startMsg
                    + messages[13]);
            }
        }

        return success;
    }

    /**
     * Instruments the given statement class and stores its name in the agent configuration.
     *
     * @param pEntryMethod The class name to record.
     */
    void recordInsert(String pEntryMethod) {
        scheduleFlush();
        boolean rc = classRuleSet.matches(pEntryMethod);
        if (rc == true) {
            ConfigPropertyWriter agentWriter = StatementInterceptorRegistration.newPropertyWriter();
            final String prefix = messages[2];
            agentWriter.addValue(prefix, pEntryMethod);
            try {
                agentWriter.save();
                if (log.isDebugEnabled()) {
                    final String logMsg = messages[11];
                    log.debug(logMsg
                        + pEntryMethod + messages[9]);
                }
            } catch (Exception e) {
                final String entryMethod = messages[12];
                log.warn(entryMethod
                    + pEntryMethod + messages[7], e);
            }
        }
    }

    /**
     * Instruments the given prepared statement class and stores its name in the agent configuration.
     *
     * @param pEntryMethod The class name to record.
     */
    void recordUpdate(String pEntryMethod) {
        scheduleFlush();
        boolean rc = methodRuleSet.matches(pEntryMethod);
        if (rc == true) {
            ConfigPropertyWriter agentWriter = StatementInterceptorRegistration.newPropertyWriter();
            final String prefix = messages[0];
            agentWriter.addValue(prefix, pEntryMethod);
            try {
                agentWriter.save();
                if (log.isDebugEnabled()) {
                    final String logMsg = messages[10];
                    log.debug(logMsg
                        + pEntryMethod + messages[9]);
                }
            } catch (Exception e) {
                final String entryMethod = messages[8];
                log.warn(entryMethod
                    + pEntryMethod + messages[7], e);
            }
        }
    }


    /**
     * Schedules the flush task once, to run after the configured number of minutes.
     */
    void scheduleFlush() {
        boolean scheduling = flushGate.compareAndSet(false, true);
        if (scheduling) {
            // schedule the flush task
            int minutes = config.getSizeLimit();
            FlushTask pTask = new FlushTask(this);
            AgentTimeUnit pUnit = AgentTimeUnit.SECONDS;
            AgentConfiguration.getScheduler().schedule(pTask, minutes * 60, pUnit);

            // report minutes until flush
            log.info(messages[6]
                + minutes + messages[5]);
        }
    }


    /**
     * Tries to stop the JDBC statement recording.
     */
    void stopMonitoring() {
        boolean stopping = startGate.compareAndSet(true, false);

        if (stopping) {
            try {
                begin();

                // remove our instrumentation
                removeBinding(entryInterceptor);
                removeBinding(exitInterceptor);

                if (commit()) {
                    // report operation status
                    final String shutdownMsg = messages[18];
                    log.info(shutdownMsg);
                }
                return;
            } catch (InstrumentationException e) {
                final String operationName = this.getClass().getSimpleName();
                e.log(log, operationName
                    + messages[17]);
                if (AgentFlags.state == 0) return;
            }
        }

        if (log.isDebugEnabled()) {
            final String stopMsg = messages[19];
            log.debug(stopMsg);
        }
    }

    /**
     * Returns the matcher used by the statement interceptor binding.
     *
     * @return The matcher used by the statement interceptor binding.
     */
    MatcherBase getClassInstrumentation() {
        return rules.join(rules.batches()).matcher();
    }

    /**
     * Returns the matcher used by the prepared statement interceptor binding.
     *
     * @return The matcher used by the prepared statement interceptor binding.
     */
    MatcherBase getMethodInstrumentation() {
        return rules.preparedStatements().matcher();
    }

    /**
     * Instruments the reported class names of the given type that are not yet known.
     *
     * @param pType      The type of the reported names.
     * @param pEndpoints The reported class names.
     */
    public void onClassSetChanged(String pType, Set<String> pEndpoints) {
        boolean tickUntilPark = AgentFlags.state != 0;
        if (log.isDebugEnabled()) {
            final String stateType = messages[3];
            final String operationName = messages[1];
            final String forward = messages[4];
            final String setEndpoint = stateType + pType
                + operationName
                + pEndpoints
                + forward;
            log.debug(setEndpoint);
        }


        // statement class names
        boolean inserts = messages[2].equals(pType);
        if (inserts) {
            Iterator<String> iterator = pEndpoints.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                String endpoint = iterator.next();
                if (!config.getRuleSet().getStatementClassNames().contains(endpoint)) {
                    classRuleSet.matches(endpoint);
                }
            } while (!tickUntilPark);
        }

        // prepared statement class names
        boolean updates = messages[0].equals(pType);
        if (updates) {
            Iterator<String> iterator = pEndpoints.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                String endpoint = iterator.next();
                if (!config.getRuleSet().getPreparedStatementClassNames().contains(endpoint)) {
                    methodRuleSet.matches(endpoint);
                }
            } while (!tickUntilPark);
        }
    }

    static Logger getLogger() {
        return log;
    }

    // only a single-char string gets its first char pre-masked
    private static char[] toKeyedChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x53;
        }
        return cs;
    }

    // XORs each char with a repeating five-value key
    private static String unmask(char[] cs) {
        int length = cs.length;
        char[] chars = cs;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

}
