/*
 * One static AtomicReference holds the current RuntimeFlags snapshot. Readers only call get, while
 * every change goes through the synchronized update, which builds the next snapshot from the
 * current one with a ConfigBuilder. A config request is passed to ProxyAgentBase first, then
 * answered from a single snapshot relative to the version the agent reports. A controller poll is
 * turned into transaction, backend and error configs before the snapshot changes, and listeners
 * hear about the poll only after the change. Lifecycle calls just switch the agent state between
 * ENABLED and DISABLED.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigLoader;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/**
 * The language agents' configuration of this node. It keeps the current {@link RuntimeFlags} snapshot, makes a new
 * version of it from each configuration poll of the controller (transaction detection, backend rules, error
 * detection) and from the proxy service's settings, and answers each agent's ConfigRequest with what changed since
 * the version the agent holds. The kernel's config listeners registered here get each poll too.
 */
public class ConfigHandler implements ConfigListener {
    static final Logger logger = Logger.getLogger(ConfigHandler.class.getName());

    /** The agents ask again after this many seconds unless the kernel schedules otherwise. */
    private static final long DEFAULT_INTERVAL_SECONDS = 60L;

    /**
     * The field is static, so every ConfigHandler instance shares one snapshot. It starts at
     * version 0 with the 60-second interval.
     */
    private static final AtomicReference<RuntimeFlags> current =
            new AtomicReference<RuntimeFlags>(RuntimeFlags.initial(DEFAULT_INTERVAL_SECONDS));

    /**
     * Copy-on-write lets the loops in applyRequestOptions and updateRules iterate safely while
     * addListener runs on another thread.
     */
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

    /** The current snapshot, shared by every thread that answers the agents. */
    public static AtomicReference<RuntimeFlags> getThreadLocal() {
        return current;
    }

    public byte[] handleConfigRequest(PHPAgentProtobufs.ConfigRequest request) {
        // Every request reaches the kernel, including those whose answer turns out to hold no
        // changed parts.
        ProxyAgentBase.getInstance().applyConfigRequest(request);
        // Without lastVersion the agent counts as holding -1. Every stored part has a version
        // above that, so a first request gets every part that has a value.
        long knownVersion = request.hasLastVersion() ? request.getLastVersion() : -1L;
        // current is read once, so the response comes from one snapshot even if an update lands
        // meanwhile.
        return current.get().toResponse(knownVersion).toByteArray();
    }

    @Override
    public void applyRequestOptions(ConfigChangeEvent request) {
        for (ConfigListener listener : listeners) {
            listener.applyRequestOptions(request);
        }
    }

    /** A configuration poll's answer: the parts the agents get from it become a new version. */
    @Override
    public void updateRules(ConfigChangeEvent response) {
        final ProxyAgentBase kernel = ProxyAgentBase.getInstance();
        // The three configs are built outside the lock, so update only assembles and swaps in the
        // new snapshot.
        final PHPAgentProtobufs.TransactionConfig transactionConfig = kernel.buildTransactionConfig();
        final BackendCfg.BackendConfig backendConfig = BackendConfigMapper.buildConfig(
                Arrays.asList(BackendConfigLoader.getBackendDiscoveryConfigs()));
        // When the poll brought no error configuration, errorConfig stays null and the lambda
        // leaves the previous error config in place.
        final PHPAgentProtobufs.ErrorConfig errorConfig = response.getErrorConfiguration() == null ? null
                : kernel.buildErrorConfig(response.getErrorConfiguration()).build();
        // All three parts go in through one update call, so an agent never sees the new
        // transaction config alongside the old backend config.
        update(builder -> {
            builder.withTransactionConfig(transactionConfig).withBackendConfig(backendConfig);
            return errorConfig == null ? builder : builder.withErrorConfig(errorConfig);
        });
        // Listeners run on the polling thread after the swap. An exception from one of them
        // propagates and skips the listeners after it.
        for (ConfigListener listener : listeners) {
            listener.updateRules(response);
        }
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /** A fatal error of the node (the id the controller gave it, negative when it isn't registered): the agents stop. */
    public void reportFatalError(long errorId) {
        logger.error("fatal error " + errorId + ": the language agents of this node are disabled");
        setState(PHPAgentProtobufs.ConfigResponse.AgentState.DISABLED);
    }

    /** The kernel's config fetch period: the agents ask for their configuration at that period. */
    public void scheduleConfigFetch(long delay, long period, String timeUnit) {
        // TimeUnit.valueOf needs an exact constant name such as "SECONDS" and throws
        // IllegalArgumentException otherwise. The period is truncated to whole seconds and floored
        // at 1, so 500 MILLISECONDS gives 0, then 1.
        long seconds = Math.max(1L, TimeUnit.valueOf(timeUnit).toSeconds(period));
        update(builder -> builder.withInterval(seconds));
    }

    public void start() {
        setState(PHPAgentProtobufs.ConfigResponse.AgentState.ENABLED);
    }

    public void stop() {
        setState(PHPAgentProtobufs.ConfigResponse.AgentState.DISABLED);
    }

    public void suspend() {
        // Suspending sets the same DISABLED state as stop, and resume the same ENABLED state as
        // start.
        setState(PHPAgentProtobufs.ConfigResponse.AgentState.DISABLED);
    }

    public void resume() {
        setState(PHPAgentProtobufs.ConfigResponse.AgentState.ENABLED);
    }

    public void setObjectMonitorEnabled(boolean enabled) {
        // The whole InstanceTrackingConfig is replaced with one carrying only the enabled flag.
        update(builder -> builder.withInstanceTrackingConfig(
                PHPAgentProtobufs.InstanceTrackingConfig.newBuilder().setEnabled(enabled).build()));
    }

    public void setExitCallEnabled(boolean enabled) {
        // The whole CallgraphConfig is replaced with one carrying only the exit-call flag.
        update(builder -> builder.withCallgraphConfig(
                PHPAgentProtobufs.CallgraphConfig.newBuilder().setExitCallsEnabled(enabled).build()));
    }

    private void setState(PHPAgentProtobufs.ConfigResponse.AgentState state) {
        update(builder -> builder.withAgentState(state));
    }

    /** Makes the next version from the current one, one change at a time. */
    private static synchronized void update(UnaryOperator<ConfigBuilder> change) {
        // The read of current happens inside the lock, so two concurrent changes can't both start
        // from the same snapshot and lose one of them. The lambda must return a builder, the one
        // it was given or a derived one.
        current.set(change.apply(new ConfigBuilder(current.get())).build());
    }
}
