/*
 * Polls JMX MBean attributes for each active rule and reports them as metrics through the
 * NodeRegistry. poll() is the entry point: unless paused, it acquires the rule manager, may run
 * WebSphere discovery, then sends each BeanContext either to a lazily built WebSphereHandler or to
 * collectAttributes. collectAttributes queries every MBeanServer in the rule's server group
 * through a task on the EnvironmentInfo scheduler, reads the attribute, converts it with
 * MetricReader, names the instance with resolveKeyName and reports the value. Metrics that fail or
 * give unusable values are marked cached so later cycles skip them. The cycle counter, error
 * counter, WebSphere helpers and per-metric flags carry state from one poll to the next.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricDefinition;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.NodeRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ParameterConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReader;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereDiscovery;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MBeanAttributePoller {
    private static final Logger logger;
    /**
     * Upper bound on each MBean name query in collectAttributes; when it expires the task is
     * cancelled, the rule is marked failed and that server counts as returning no names.
     */
    private static final int queryTimeoutMillis = 5 * 1000;
    /**
     * Used only to schedule MBeanQueryTask instances; only the three-argument constructor sets it,
     * and the no-argument one leaves it null.
     */
    private final EnvironmentInfo taskExecutor;
    /**
     * A single MBeanNameQuery is passed to every MBeanQueryTask this instance creates.
     */
    private final MBeanNameQuery queryContext = new MBeanNameQuery();
    /**
     * Holds the managed objects that collectAttributes updates with each reported value, looked up
     * by bean name, metric category and canonical MBean name.
     */
    protected ManagedObjectRegistry settings;
    /**
     * Built on the first rule that takes the WebSphere path and reused after that; creating a new
     * discovery object resets it to null so that it is built again.
     */
    private WebSphereHandler websphereHandler = null;
    private WebSphereDiscovery wsDiscovery = null;
    /**
     * Set once the WebSphereHandler constructor throws; from then on every rule goes to
     * collectAttributes instead of the WebSphere path.
     */
    private boolean websphereInitFailed = false;
    /**
     * Counts MetricCollectionException failures across polls. The first failure is logged, and
     * after that only every Nth, where N is pollIntervalSeconds times 20. With a 10-second
     * interval, N is 200, so failures 1, 201, 401 and so on are logged.
     */
    private int errorCount = 0;
    /**
     * Volatile so that a pause or resume from another thread is seen by the next poll call; a poll
     * already running is not interrupted.
     */
    private volatile boolean paused = false;
    private MBeanRuleManager provider;
    private NodeRegistry factory;
    /**
     * Counts polls that were not paused, including polls that then fail to acquire the rule
     * manager. It is reset when it reaches 60 / pollIntervalSeconds by integer division: 6 for a
     * 10-second interval, 8 for a 7-second one.
     */
    private short cycleCounter = 0;
    /**
     * Built over the managed-object collection returned when this instance was constructed, and
     * asked to report pool limits at the end of every poll that was not paused.
     */
    private PoolLimitReporter cleaner;
    /**
     * Key property name returned by getDefaultKeyName, which resolveKeyName uses as the last
     * fallback for the instance key.
     */
    public static final String defaultDomain;
    /**
     * When a rule's instance identifier equals this marker, resolveKeyName returns null for it.
     */
    public static final String emptyKeyMarker;
    /**
     * Compared with JmxService.appServerType to decide whether WebSphere discovery runs and
     * whether the WebSphere path calls collectStats.
     */
    public static final String wsTypeMarker;
    /**
     * Log message fragments filled in by the static initializer and looked up by index throughout
     * the class.
     */
    private static final String[] strings;

    /**
     * Assigns only the final taskExecutor field, to null; provider, factory, settings and cleaner
     * stay null.
     */
    public MBeanAttributePoller() {
        taskExecutor = null;
    }

    /**
     * Each construction creates a fresh ManagedObjectRegistry. When AgentFlags.controlFlag is set,
     * it also flips the global AgentFlags.toggleState, so building two pollers leaves that flag as
     * it was.
     */
    public MBeanAttributePoller(NodeRegistry nodeRegistry, MBeanRuleManager ruleManager, EnvironmentInfo environment) {
        boolean controlFlag = AgentFlags.controlFlag;
        settings = new ManagedObjectRegistry();
        provider = ruleManager;
        factory = nodeRegistry;
        taskExecutor = environment;
        cleaner = new PoolLimitReporter(this, ManagedObjectRegistry.getManagedObjects());
        if(controlFlag) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
    }

    /**
     * The early return in poll comes before its try block, so a paused poll skips the counter, the
     * rule manager release and the pool-limit report.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void poll() {
        boolean controlFlag = AgentFlags.controlFlag;
        if(paused) {
            return;
        }
        try {
            // Advanced before tryAcquire, so a cycle where acquisition fails still moves the
            // once-a-minute schedule forward.
            ++cycleCounter;
            boolean skipIncreasing = true;
            // once a minute the forever-increasing metrics are collected too
            if(cycleCounter == 60 / JmxServiceConfig.pollIntervalSeconds) {
                skipIncreasing = false;
                cycleCounter = 0;
            }

            // Returning here, like every return below, still passes through the finally block.
            if(!provider.tryAcquire()) {
                return;
            }

            // Discovery needs three things: the rule manager has default servers, the server type
            // matches wsTypeMarker, and WebSphereConfigLoader has a connection. The discovery
            // object is created once and rediscovers from the current server map on every
            // qualifying poll.
            if(provider.hasDefaultServers() && wsTypeMarker.equals(JmxService.appServerType) && WebSphereConfigLoader.getConnection() != null) {
                if(null == wsDiscovery) {
                    wsDiscovery = new WebSphereDiscovery(factory);
                    websphereHandler = null;
                }

                wsDiscovery.discover(provider.getServerMap());
            }

            Collection rules = provider.getActiveRules().values();
            if(logger.isDebugEnabled()) {
                logger.debug(strings[2] + rules.size());
            }

            // Each rule is routed through labeled blocks. Leaving websphere runs WebSphere
            // collection, leaving collect runs collectAttributes, failed holds the Throwable to
            // handle, and handled is the success exit. If controlFlag is clear, a rule goes to
            // collectAttributes when there are no default servers, when it has neither a matched
            // domain nor a key-property domain, or when handler creation has failed before.
            // Otherwise it uses the WebSphere handler.
            for(BeanContext context : (Collection<BeanContext>) rules) {
                handled: {
                    Throwable failure;
                    failed: {
                        collect: {
                            websphere: {
                                try {
                                    if(this.shouldSkip(context) && !controlFlag) {
                                        continue;
                                    }

                                    if(!provider.hasDefaultServers() || !context.isDomainMatched() && !context.isKeyPropertyDomain() || websphereInitFailed) {
                                        break collect;
                                    }

                                    if(null != websphereHandler) {
                                        break websphere;
                                    }

                                    // If this is the first handler creation and it throws, the
                                    // failure is logged and the current rule is skipped for this
                                    // cycle without collection.
                                    try {
                                        websphereHandler = new WebSphereHandler(factory, provider);
                                        break websphere;
                                    } catch (Throwable initFailure) {
                                        websphereInitFailed = true;
                                        logger.error(strings[1], initFailure);
                                    }
                                } catch (Throwable error) {
                                    failure = error;
                                    break failed;
                                }

                                if(!controlFlag) {
                                    continue;
                                }
                            }

                            try {
                                // On the WebSphere path, collectStats runs only for domain-matched
                                // rules when the server type is not wsTypeMarker. Otherwise
                                // collectMbeans runs for key-property rules, and other rules are
                                // left uncollected.
                                if(context.isDomainMatched() && !wsTypeMarker.equals(JmxService.appServerType)) {
                                    websphereHandler.collectStats(context);
                                    if(!controlFlag) {
                                        break handled;
                                    }
                                }

                                if(!context.isKeyPropertyDomain()) {
                                    break handled;
                                }

                                websphereHandler.collectMbeans(context);
                                if(!controlFlag) {
                                    break handled;
                                }
                            } catch (Throwable error) {
                                failure = error;
                                break failed;
                            }
                        }

                        try {
                            this.collectAttributes(context, skipIncreasing);
                            break handled;
                        } catch (Throwable error) {
                            failure = error;
                        }
                    }

                    // A MetricCollectionException ends the whole poll, so the remaining rules wait
                    // for the next cycle. Any other Throwable is logged with its stack trace, and
                    // the loop moves on to the next rule.
                    if(failure instanceof MetricCollectionException) {
                        if(errorCount % (JmxServiceConfig.pollIntervalSeconds * 20) == 0) {
                            logger.error(failure.getMessage());
                            errorCount = 0;
                        }

                        ++errorCount;
                        return;
                    }

                    logger.error(strings[0], failure);
                }

                // With AgentFlags.controlFlag set, the loop ends after the first rule.
                if(controlFlag) {
                    return;
                }
            }

            return;
        } finally {
            // Runs on every path after the paused check, including exceptions and early returns:
            // it releases the rule manager, then reports pool limits when a reporter exists.
            provider.release();
            if(cleaner != null) {
                cleaner.reportPoolLimits();
            }

        }
    }

    /**
     * Applies three checks in order: the context is disabled, its metric rule is disabled, or the
     * rule manager excludes its ObjectName. The first match logs at debug level and returns true.
     */
    private boolean shouldSkip(BeanContext context) {
        boolean debugEnabled = logger.isDebugEnabled();
        if(context.isDisabled()) {
            if(debugEnabled) {
                logger.debug(strings[9] + context.getMetricRule() + "");
            }

            return true;
        } else if(!context.getMetricRule().isEnabled()) {
            if(debugEnabled) {
                logger.debug(strings[8] + context.getMetricRule() + strings[10]);
            }

            return true;
        } else if(provider.isExcluded(context.getObjectName())) {
            if(debugEnabled) {
                logger.debug(strings[8] + context.getMetricRule() + "");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips an MBean name when it is excluded, when a forever-increasing metric is polled outside
     * the once-a-minute cycle, or when the metric has already recorded the name. collectAttributes
     * records a name after the attribute is reported missing on it, so that name is not queried
     * again.
     */
    private boolean shouldSkipMBean(ObjectName name, JmxMetricDefinition metric, boolean skipIncreasing) {
        if(provider.isExcluded(name)) {
            if(logger.isDebugEnabled()) {
                logger.debug(strings[6] + name);
            }

            return true;
        } else if(metric.isForeverIncreasing() && skipIncreasing) {
            if(logger.isDebugEnabled()) {
                logger.debug(strings[5] + metric + strings[4]);
            }

            return true;
        } else if(metric.containsRegisteredName(name)) {
            if(logger.isDebugEnabled()) {
                logger.debug(strings[3] + name + strings[7]);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the rule's server set by its domain. If the set is missing or empty, it only logs
     * at debug level and no metric is touched. Otherwise, for each attribute, it queries each
     * server for matching names and processes every name the query returns.
     */
    private void collectAttributes(BeanContext context, boolean skipIncreasing) throws Exception {
        boolean controlFlag = AgentFlags.controlFlag;
        String serverGroup = context.getDomain();
        Set servers = (Set)provider.getServerMap().get(serverGroup);
        if(servers != null && servers.size() != 0) {
            ObjectName objectName = context.getObjectName();
            QueryExp query = context.getQueryExp();
            boolean found = false;

            for(JmxMetricDefinition metric : context.getAttributes()) {
                // Cached metrics are skipped. Failures further down set that flag, so a failing
                // attribute stops being queried in later cycles.
                if(metric.isCached()) {
                    if(!logger.isDebugEnabled()) {
                        continue;
                    }

                    logger.debug(strings[33] + metric + "");
                    if(!controlFlag) {
                        continue;
                    }
                }

                for(MBeanServer server : (Set<MBeanServer>) servers) {
                    // The query runs as a task with zero delay, and the caller blocks for at most
                    // queryTimeoutMillis waiting for its name set.
                    MBeanQueryTask queryTask = new MBeanQueryTask(queryContext, objectName, query, server);
                    ScheduledTask scheduledTask = taskExecutor.schedule(queryTask, 0L, AgentTimeUnit.MILLISECONDS);
                    Set names = null;

                    try {
                        names = (Set)scheduledTask.get((long)queryTimeoutMillis);
                    } catch (TimeoutException timeout) {
                        String format = strings[23];
                        logger.info(String.format(format, metric));
                        scheduledTask.cancel(true);
                        context.setFailed(true);
                    }

                    // A null result (after a timeout) or an empty one moves on to the next server.
                    if(names == null || names.size() == 0) {
                        if(!logger.isDebugEnabled()) {
                            continue;
                        }

                        logger.debug(strings[22] + objectName + strings[21] + query + strings[19] + server + "");
                        if(!controlFlag) {
                            continue;
                        }
                    }

                    // Records that at least one server returned names; the debug message after the
                    // loops is written only when none did.
                    found = true;
                    Object value = null;

                    for(ObjectName name : (Set<ObjectName>) names) {
                        handled: {
                            try {
                                if(this.shouldSkipMBean(name, metric, skipIncreasing) && !controlFlag) {
                                    continue;
                                }

                                // When the attribute is missing, the name is recorded on the
                                // metric so shouldSkipMBean skips it from then on, and processing
                                // moves to the next name. When the instance is missing, only a
                                // warning is logged and processing continues.
                                try {
                                    value = this.fetchAttributeValue(server, metric, name);
                                } catch (AttributeNotFoundException notFound) {
                                    metric.addRegisteredName(name);
                                    logger.warn(strings[24] + metric.getMbeanAttributeName() + strings[43] + name + strings[44] + server + strings[27]);
                                    if(logger.isDebugEnabled()) {
                                        logger.debug(notFound.toString(), notFound);
                                    }
                                    continue;
                                } catch (InstanceNotFoundException notFound) {
                                    logger.warn(strings[38] + metric.getMbeanAttributeName() + strings[43] + name + strings[44] + server + strings[27]);
                                }

                                // Clears the initialized flag once a fetch has been attempted. A
                                // metric that still has the flag set after all servers and names
                                // is marked cached and reported below.
                                metric.setInitialized(false);
                                if(null != value) {
                                    // A non-negative number is reported under the resolved key
                                    // name. A negative number is only logged at debug level. A
                                    // null conversion means the value type is unusable, so the
                                    // metric is logged with the value's class and marked cached.
                                    Long number = MetricReader.readMetric(value, metric.getAttributeDefinition());
                                    if(null != number) {
                                        if(number > -1L) {
                                            String keyName = this.resolveKeyName(context, name);
                                            MetricDefinition definition = factory.getMetricDefinition(context.getMetricCategory(), keyName, metric.getMetricName(), metric);
                                            factory.reportMetric(definition, metric, number.longValue());
                                            // The value is mirrored only when the context has a
                                            // bean name, the metric has a field name and the
                                            // registry has a matching object; intValue keeps just
                                            // the low 32 bits of larger numbers.
                                            if(!StringUtils.isEmpty(context.getBeanName()) && !StringUtils.isEmpty(metric.getFieldName())) {
                                                AManagedObject managedObject = settings.getManagedObject(context.getBeanName(), context.getMetricCategory(), name.getCanonicalName());
                                                if(managedObject != null) {
                                                    managedObject.setValue(metric.getFieldName(), Integer.valueOf(number.intValue()));
                                                }
                                            }

                                            if(!controlFlag) {
                                                break handled;
                                            }
                                        }

                                        if(!logger.isDebugEnabled()) {
                                            break handled;
                                        }

                                        logger.debug(strings[25] + context + strings[15] + strings[46] + number + "");
                                        if(!controlFlag) {
                                            break handled;
                                        }
                                    }

                                    logger.warn(strings[39] + metric.getMbeanAttributeName() + strings[36] + value.getClass() + strings[31] + value + strings[37]);
                                    metric.setCached(true);
                                    if(!controlFlag) {
                                        break handled;
                                    }
                                }

                                // A null attribute value adds one to the metric's invocation
                                // count. Once the count exceeds
                                // JmxServiceConfig.maxInvocationCount, the check below marks the
                                // metric cached.
                                logger.warn(strings[40] + metric.getMbeanAttributeName() + "");
                                metric.incrementInvocationCount();
                            } catch (Exception error) {
                                if(error instanceof MetricCollectionException) {
                                    throw error;
                                }

                                metric.setCached(true);
                                logger.error(strings[45] + metric.getMbeanAttributeName() + strings[43] + name + strings[44] + server + strings[29], error);
                            }
                        }

                        if(controlFlag) {
                            break;
                        }
                    }

                    if(controlFlag) {
                        break;
                    }
                }

                if(metric.isInitialized()) {
                    metric.setCached(true);
                    logger.warn(strings[33] + metric.getMbeanAttributeName() + strings[26] + strings[32]);
                }

                // Invocation counts build up on the metric object across names, servers and
                // cycles, so a steadily null attribute is eventually cached.
                if(metric.getInvocationCount() > JmxServiceConfig.maxInvocationCount) {
                    metric.setCached(true);
                    logger.warn(strings[33] + metric.getMbeanAttributeName() + strings[20] + strings[34] + JmxServiceConfig.maxInvocationCount + strings[41]);
                }

                if(controlFlag) {
                    break;
                }
            }

            if(!found && logger.isDebugEnabled()) {
                logger.debug(strings[30] + objectName + strings[15] + strings[28] + query + "");
            }

            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug(strings[42] + serverGroup + strings[35]);
        }
    }

    /**
     * Resolves the key in this order. First, the context's instance name when it is not null.
     * Next, when an instance identifier exists, the pattern result from extractKeyProperty,
     * falling back to the values of the key properties named by its tokens, joined together; that
     * result is returned even when it is null. Only when there is no identifier is the default key
     * property used.
     */
    protected String resolveKeyName(BeanContext context, ObjectName name) {
        boolean controlFlag = AgentFlags.controlFlag;
        String keyName = context.getInstanceName();
        if(null == keyName) {
            String keyProperties = context.getInstanceIdentifier();
            if(keyProperties != null) {
                String extracted = extractKeyProperty(name, keyProperties);
                if(extracted != null) {
                    return extracted;
                }

                // Each token names a key property of the MBean name; non-blank values are added to
                // keyName, and blank or missing ones are ignored.
                StringTokenizer tokenizer = new StringTokenizer(keyProperties, "");

                while(tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if(logger.isTraceEnabled()) {
                        logger.trace(strings[17] + token + strings[18] + name.getKeyProperty(token) + "");
                    }

                    if(keyProperties.equals(emptyKeyMarker)) {
                        keyName = null;
                    } else {
                        String keyProperty = name.getKeyProperty(token);
                        if(!StringUtils.isBlank(keyProperty)) {
                            if(!StringUtils.isBlank(keyName)) {
                                keyName = keyName + "" + keyProperty;
                                if(controlFlag) {
                                    keyName = keyProperty;
                                }
                            } else {
                                keyName = keyProperty;
                            }
                        }
                    }

                    if(controlFlag) {
                        break;
                    }
                }

                if(!controlFlag) {
                    return keyName;
                }
            }

            if(logger.isTraceEnabled()) {
                logger.trace(strings[16] + name.getKeyProperty(this.getDefaultKeyName()));
            }

            keyName = name.getKeyProperty(this.getDefaultKeyName());
        }

        return keyName;
    }

    /**
     * Handles identifiers written as a key property name, a separator and a spec. The property's
     * value is split on a delimiter taken from the spec, which String.split treats as a regular
     * expression. The parts at the listed indices are then appended in order, and an index past
     * the end appends a fixed fragment instead. It returns null when the separator is absent, the
     * spec does not match, the bounds are invalid or the property is missing. Any Throwable, such
     * as a non-numeric index, is logged and also gives null.
     */
    public static String extractKeyProperty(ObjectName name, String pattern) {
        boolean controlFlag = AgentFlags.controlFlag;

        try {
            int separatorIndex = pattern.indexOf(strings[14]);
            if(separatorIndex == -1) {
                return null;
            }

            String spec = pattern.substring(separatorIndex + 1);
            if(spec.startsWith(strings[12]) && spec.endsWith("")) {
                String keyProperty = name.getKeyProperty(pattern.substring(0, separatorIndex));
                String delimiter = spec.substring(spec.indexOf("") + 1, spec.indexOf(""));
                int startIndex = spec.indexOf("");
                int endIndex = spec.indexOf("");
                if(startIndex > 0 && endIndex > 0 && startIndex < endIndex && null != keyProperty) {
                    String[] parts = keyProperty.split(delimiter);
                    String[] indices = spec.substring(startIndex + 1, endIndex).split("");
                    StringBuilder builder = new StringBuilder();
                    int position = 0;

                    while(position < indices.length) {
                        int partIndex = Integer.parseInt(indices[position]);
                        if(partIndex < parts.length) {
                            builder.append(parts[partIndex]);
                            if(controlFlag) {
                                builder.append(strings[11]);
                            }
                        } else {
                            builder.append(strings[11]);
                        }

                        ++position;
                        if(controlFlag) {
                            break;
                        }
                    }

                    return builder.toString();
                }
            }

            return null;
        } catch (Throwable error) {
            logger.error(strings[13] + pattern + strings[15] + error);
            return null;
        }
    }

    /**
     * Overridable hook that supplies the fallback key property name for resolveKeyName.
     */
    protected String getDefaultKeyName() {
        return defaultDomain;
    }

    /**
     * ParameterConverter decides whether the attribute is composite and reads it the matching way.
     * Exceptions propagate, so collectAttributes can treat missing attributes and missing
     * instances differently from other failures.
     */
    protected Object fetchAttributeValue(MBeanServer server, JmxMetricDefinition metric, ObjectName name) throws Exception {
        String attributeName = metric.getMbeanAttributeName();
        if(logger.isDebugEnabled()) {
            logger.debug(strings[48] + attributeName + strings[49] + name + strings[47] + server + "");
        }

        return ParameterConverter.isCompositeAttribute(server, attributeName, name)?ParameterConverter.getCompositeAttribute(server, attributeName, name):ParameterConverter.getAttribute(server, attributeName, name);
    }

    /**
     * Gives other classes in this package the logger this class uses.
     */
    static Logger getLogger() {
        return logger;
    }

    static {
        // Fills the three public markers and the 50-entry message table, then assigns the logger
        // last. Nothing here logs, so the order is safe for the static initializer.
        String[] table = new String[50];
        defaultDomain = decodeString(toObfuscatedChars(""));
        emptyKeyMarker = decodeString(toObfuscatedChars(""));
        wsTypeMarker = decodeString(toObfuscatedChars(""));
        table[0] = decodeString(toObfuscatedChars(""));
        table[1] = decodeString(toObfuscatedChars(""));
        table[2] = decodeString(toObfuscatedChars(""));
        table[3] = decodeString(toObfuscatedChars(""));
        table[4] = decodeString(toObfuscatedChars(""));
        table[5] = decodeString(toObfuscatedChars(""));
        table[6] = decodeString(toObfuscatedChars(""));
        table[7] = decodeString(toObfuscatedChars(""));
        table[8] = decodeString(toObfuscatedChars(""));
        table[9] = decodeString(toObfuscatedChars(""));
        table[10] = decodeString(toObfuscatedChars(""));
        table[11] = decodeString(toObfuscatedChars(""));
        table[12] = decodeString(toObfuscatedChars(""));
        table[13] = decodeString(toObfuscatedChars(""));
        table[14] = decodeString(toObfuscatedChars(""));
        table[15] = decodeString(toObfuscatedChars(""));
        table[16] = decodeString(toObfuscatedChars(""));
        table[17] = decodeString(toObfuscatedChars(""));
        table[18] = decodeString(toObfuscatedChars(""));
        table[19] = decodeString(toObfuscatedChars(""));
        table[20] = decodeString(toObfuscatedChars(""));
        table[21] = decodeString(toObfuscatedChars(""));
        table[22] = decodeString(toObfuscatedChars(""));
        table[23] = decodeString(toObfuscatedChars(""));
        table[24] = decodeString(toObfuscatedChars(""));
        table[25] = decodeString(toObfuscatedChars(""));
        table[26] = decodeString(toObfuscatedChars(""));
        table[27] = decodeString(toObfuscatedChars(""));
        table[28] = decodeString(toObfuscatedChars(""));
        table[29] = decodeString(toObfuscatedChars(""));
        table[30] = decodeString(toObfuscatedChars(""));
        table[31] = decodeString(toObfuscatedChars(""));
        table[32] = decodeString(toObfuscatedChars(""));
        table[33] = decodeString(toObfuscatedChars(""));
        table[34] = decodeString(toObfuscatedChars(""));
        table[35] = decodeString(toObfuscatedChars(""));
        table[36] = decodeString(toObfuscatedChars(""));
        table[37] = decodeString(toObfuscatedChars(""));
        table[38] = decodeString(toObfuscatedChars(""));
        table[39] = decodeString(toObfuscatedChars(""));
        table[40] = decodeString(toObfuscatedChars(""));
        table[41] = decodeString(toObfuscatedChars(""));
        table[42] = decodeString(toObfuscatedChars(""));
        table[43] = decodeString(toObfuscatedChars(""));
        table[44] = decodeString(toObfuscatedChars(""));
        table[45] = decodeString(toObfuscatedChars(""));
        table[46] = decodeString(toObfuscatedChars(""));
        table[47] = decodeString(toObfuscatedChars(""));
        table[48] = decodeString(toObfuscatedChars(""));
        table[49] = decodeString(toObfuscatedChars(""));
        strings = table;
        logger = Logger.getLogger(decodeString(toObfuscatedChars("")));
    }

    /**
     * Returns the input's characters as a new array. A one-character input also has that character
     * XORed with 0x37 before decodeString applies its key.
     */
    private static char[] toObfuscatedChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x37;
        }

        return chars;
    }

    // XORs each character with a five-value repeating key
    private static String decodeString(char[] chars) {
        // Changes the array in place, picking each key by index modulo 5; index 7, for example,
        // uses the key for remainder 2. The result is interned, so equal decoded strings share one
        // instance.
        for(int index = 0; index < chars.length; ++index) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 55;
                    break;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        return (new String(chars)).intern();
    }
}
