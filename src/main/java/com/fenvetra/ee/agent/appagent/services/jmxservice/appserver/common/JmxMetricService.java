/*
 * Discovers JMX servers, keeps their attribute rules up to date and drives periodic polling of
 * their MBean attributes. The constructor reads startup settings into the static JmxServiceConfig
 * fields and schedules two tasks on the EnvironmentInfo. The first is a one-shot run() after the
 * initial delay, which reads the server map, stores it in the rule store and only then creates the
 * poller. The second is a StatsResetTask that starts after the same delay and repeats every 60
 * seconds. Until run() succeeds, server stays null, so collectMetrics and refresh events do
 * nothing. Rule updates and outgoing requests share lastUpdated and pendingUpdate to report the
 * newest rule timestamp and, once per discovery, the discovered server names.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfigHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxMetricReader;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanAttributePoller;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class JmxMetricService implements Task, JmxConfigHandler, ConfigListener, MetricCollector {
    private static final Logger log;
    private final int pollLimit = 10;
    private AgentContext2 agentContext;
    /**
     * Null until run() finds at least one server; volatile because the discovery task writes it
     * and other scheduled threads read it.
     */
    private volatile MBeanAttributePoller server = null;
    private final ScheduledTask collectTask;
    private ServiceContext agentRuntime;
    private boolean timingEnabled = false;
    private ScheduledTask refreshTask;
    /**
     * Milliseconds spent polling, added only while timing is enabled; StatsResetTask logs the
     * total and sets it back to 0 each interval.
     */
    private AtomicInteger elapsedMillis = new AtomicInteger(0);
    /**
     * Set after a successful discovery and cleared by the first applyRequestOptions that attaches
     * the server names, so the names go out once per discovery.
     */
    private volatile boolean pendingUpdate = false;
    /**
     * -1 means no rule timestamp has been recorded yet; applyRequestOptions reports that state as
     * -22.
     */
    private long lastUpdated = -1L;
    private MBeanRuleManager ruleStore;
    private RuleSource ruleSource;
    private final EnvironmentInfo scheduler;
    /**
     * One shared instance is handed to the scheduler for every refresh event.
     */
    private Task refreshRunnable = new MetricRefreshTask(this);
    /**
     * Texts used by position; entries 7, 10, 11 and 12 are keys looked up in the settings map, and
     * the rest are log message parts.
     */
    private static final String[] strings = {decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    static {
        log = Logger.getLogger(decodeString(toCharArray("")));
    }

    /**
     * Settings are written to JmxServiceConfig before anything is scheduled, so the delays and
     * run() see them; the parsers are given the defaults 120 seconds, 2 retries and false.
     */
    public JmxMetricService(EnvironmentInfo environmentInfo, AgentContext2 agentContext2, Map<String, String> map, ServiceContext serviceContext) {
        boolean bl = AgentFlags.branchFlag;
        this.agentContext = agentContext2;
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(getClass().getName(), this);
        this.agentRuntime = serviceContext;
        JmxServiceConfig.initialDelaySeconds = StringUtils.parseInt(map.get(strings[11]), 120);
        JmxServiceConfig.maxRetries = StringUtils.parseInt(map.get(strings[12]), 2);
        JmxServiceConfig.verbose = StringUtils.parseBoolean(map.get(strings[10]), false);
        this.ruleSource = new RuleSource(agentContext2);
        this.ruleStore = new MBeanRuleManager(this.ruleSource);
        log.info((Object)(strings[9] + JmxServiceConfig.initialDelaySeconds + strings[8]));
        // Runs this object's run() once, after initialDelaySeconds.
        this.collectTask = environmentInfo.schedule(this, JmxServiceConfig.initialDelaySeconds, AgentTimeUnit.SECONDS);
        this.timingEnabled = StringUtils.parseBoolean(map.get(strings[7]), false);
        // The null second argument only selects the package-visible StatsResetTask constructor;
        // the task logs timing every 60 seconds after the same initial delay.
        this.refreshTask = environmentInfo.scheduleAtFixedRate(new StatsResetTask(this, null), JmxServiceConfig.initialDelaySeconds, 60L, AgentTimeUnit.SECONDS);
        this.scheduler = environmentInfo;
        if (bl) {
            AgentFlags.flipFlag = !AgentFlags.flipFlag;
        }
    }

    @Override
    public void applyRequestOptions(ConfigChangeEvent configChangeEvent) {
        boolean bl = AgentFlags.branchFlag;
        block2: {
            if (configChangeEvent.isResetRequested()) {
                configChangeEvent.setJmxConfigTimestamp(-1L);
                if (!bl) break block2;
            }
            if (this.lastUpdated == -1L) {
                configChangeEvent.setJmxConfigTimestamp(-22L);
                if (!bl) break block2;
                configChangeEvent.setJmxConfigTimestamp(this.lastUpdated);
            } else {
                configChangeEvent.setJmxConfigTimestamp(this.lastUpdated);
            }
        }
        // pendingUpdate is reset right after the names are copied, so later requests leave the
        // server names unset until the next discovery.
        if (this.pendingUpdate) {
            Set set = this.ruleStore.getServerMap().keySet();
            configChangeEvent.setJmxServerNames((String[])set.toArray(new String[set.size()]));
            this.pendingUpdate = false;
        }
    }

    public MBeanRuleManager getRuleStore() {
        return this.ruleStore;
    }

    /**
     * Re-reads the servers and replaces the rule store's server map without rebuilding the poller;
     * a null map leaves the previous map in place.
     */
    public void refreshMetrics() {
        JmxMetricReader jmxMetricReader = new JmxMetricReader(new ConfigLogListener(log), this.agentRuntime.getEnvironmentInfo());
        Map map = jmxMetricReader.readServers();
        if (this.ruleStore != null && map != null) {
            log.info((Object)strings[14]);
            this.ruleStore.setServerMap(map);
        }
    }

    @Override
    public void updateRules(ConfigChangeEvent configChangeEvent) {
        long l2;
        boolean bl = AgentFlags.branchFlag;
        long l3 = Long.MIN_VALUE;
        Map map = configChangeEvent.getEntityChanges();
        if (null != map) {
            Set set = (Set)map.get(EntityType.JMX_CONFIG.name());
            if (null != set && set.size() > 0) {
                this.ruleStore.removeExcludedRules(set);
            }
        }
        JMXMetricRule[] jMXMetricRuleArray = configChangeEvent.getJmxMetricRules();
        if (null != jMXMetricRuleArray && jMXMetricRuleArray.length > 0) {
            this.ruleStore.registerRules(jMXMetricRuleArray);
            JMXMetricRule[] jMXMetricRuleArray2 = jMXMetricRuleArray;
            int n = jMXMetricRuleArray2.length;
            int n2 = 0;
            while (n2 < n) {
                JMXMetricRule jMXMetricRule = jMXMetricRuleArray2[n2];
                if (jMXMetricRule.getLastUpdated() > l3) {
                    l3 = jMXMetricRule.getLastUpdated();
                }
                if (bl) break;
                ++n2;
            }
        }
        if (null != (jMXMetricRuleArray = configChangeEvent.getUpdatedJmxMetricRules()) && jMXMetricRuleArray.length > 0) {
            this.ruleStore.registerRules(jMXMetricRuleArray);
            JMXMetricRule[] jMXMetricRuleArray3 = jMXMetricRuleArray;
            int n = jMXMetricRuleArray3.length;
            int n3 = 0;
            while (n3 < n) {
                JMXMetricRule jMXMetricRule = jMXMetricRuleArray3[n3];
                if (jMXMetricRule.getLastUpdated() > l3) {
                    l3 = jMXMetricRule.getLastUpdated();
                }
                if (bl) break;
                ++n3;
            }
        }
        // Long.MIN_VALUE means neither array had rules, so the earlier lastUpdated is kept.
        if (l3 != Long.MIN_VALUE) {
            this.lastUpdated = l3;
        }
        if ((l2 = configChangeEvent.getJmxConfigTimestamp()) > 0L) {
            this.lastUpdated = l2;
        }
        if (log.isDebugEnabled()) {
            log.debug((Object)(strings[15] + this.lastUpdated + strings[16] + l2));
        }
    }

    /**
     * Only REFRESH events act, and only once a poller exists; the poll runs on the scheduler 10 ms
     * later instead of on the notifying thread.
     */
    public void update(Observable observable, Object object) {
        if (object == MetricGenerationEvent.REFRESH && null != this.server) {
            if (log.isDebugEnabled()) {
                log.debug((Object)strings[13]);
            }
            this.scheduler.schedule(this.refreshRunnable, 10L, AgentTimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void updateConfig(Map<String, String> map) {
        // The current flag is passed as the default, so a settings map without the key leaves
        // timing unchanged.
        this.timingEnabled = StringUtils.parseBoolean(map.get(strings[7]), this.timingEnabled);
    }

    @Override
    public void collectMetrics() {
        if (!this.agentRuntime.getKernel().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()) {
            return;
        }
        long l2 = 0L;
        if (this.timingEnabled) {
            l2 = System.currentTimeMillis();
        }
        if (this.server != null) {
            this.server.poll();
        }
        if (l2 > 0L) {
            this.elapsedMillis.addAndGet((int)(System.currentTimeMillis() - l2));
        }
    }

    @Override
    public void run() {
        boolean bl = AgentFlags.branchFlag;
        try {
            JmxMetricReader jmxMetricReader = new JmxMetricReader(new ConfigLogListener(log), this.agentRuntime.getEnvironmentInfo());
            Map map = jmxMetricReader.readServers();
            StringBuilder stringBuilder = new StringBuilder();
            Set set = map.keySet();
            if (set.size() > 0) {
                log.info((Object)(strings[4] + jmxMetricReader.getServerVersion() + strings[2]));
                TransactionMonitor iTransactionMonitor = TransactionMonitorService3.getTransactionMonitor();
                // The server version is copied to the transaction monitor only when both the
                // monitor and its server info exist.
                if (iTransactionMonitor != null && iTransactionMonitor.getServerInfo() != null) {
                    iTransactionMonitor.getServerInfo().setServerVersion(jmxMetricReader.getServerVersion());
                }
                stringBuilder.append(strings[6]);
                for (String string2 : (Set<String>)set) {
                    stringBuilder.append(string2).append(strings[1]);
                    if (bl) {
                        break;
                    }
                }
                stringBuilder.append("");
                log.info((Object)stringBuilder.toString());
                // The map is stored before the poller is built from the rule store, and
                // pendingUpdate is set only after the poller exists.
                this.ruleStore.setServerMap(map);
                this.server = new MBeanAttributePoller(this.ruleSource, this.ruleStore, this.scheduler);
                this.pendingUpdate = true;
                log.info((Object)strings[0]);
                if (!bl) {
                    return;
                }
            }
            log.error((Object)strings[3]);
        }
        catch (Throwable throwable) {
            log.error((Object)strings[5], throwable);
        }
    }

    @Override
    public void stop() {
        // Cancels the one-shot discovery task scheduled in the constructor.
        this.collectTask.cancel(true);
    }

    /**
     * Static accessors give MetricRefreshTask and StatsResetTask access to this instance's private
     * state.
     */
    static MBeanAttributePoller getServer(JmxMetricService jmxMetricService) {
        return jmxMetricService.server;
    }

    static Logger getLogger() {
        return log;
    }

    static boolean isTimingEnabled(JmxMetricService jmxMetricService) {
        return jmxMetricService.timingEnabled;
    }

    static AtomicInteger getElapsedCounter(JmxMetricService jmxMetricService) {
        return jmxMetricService.elapsedMillis;
    }

    // First step of the string decoding: XORs a single-character string with a fixed key.
    private static char[] toCharArray(String string) {
        char[] cArray = string.toCharArray();
        // Only one-character inputs get this extra XOR; longer arrays pass through unchanged.
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x12);
        }
        return cArray;
    }

    // Second step of the string decoding: XORs each character with a five-value rotating key.
    private static String decodeString(char[] cArray) {
        char[] cArray2 = cArray;
        int n = cArray2.length;
        int n2 = 0;
        while (n2 < n) {
            char[] cArray3 = cArray2;
            int n3 = n2;
            cArray3[n3] = (char)(cArray3[n3] ^ (n2 % 5 == 0 ? 124 : (n2 % 5 == 1 ? 39 : (n2 % 5 == 2 ? 86 : (n2 % 5 == 3 ? 37 : 18)))));
            ++n2;
        }
        // The result is interned, so equal texts share one String instance.
        return new String(cArray2).intern();
    }
}
