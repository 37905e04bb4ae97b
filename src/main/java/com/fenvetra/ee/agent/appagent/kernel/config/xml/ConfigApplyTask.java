/*
 * Runs one configuration cycle against the controller channel that the config manager holds:
 * register if due, scan the watched files, then send a poll and apply its reply. Shared state
 * lives in that channel and in the manager's timestamp and listener maps; the task keeps only the
 * lifecycle registry, which it hands to the registration state on its first run. run is
 * synchronized, so a scheduled run and a run started by a config change never overlap on the same
 * task.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener2;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.commonservices.ConfigChangeHandler;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One configuration poll of the controller, run on the agent's scheduler. It registers the node first when the
 * node is not registered or must register again; then it tells the listeners of watched configuration files of
 * their changes, builds the poll request (each config listener adds what it holds), sends it, applies the
 * agent-level part of the reply to the channel, and hands the reply to each config listener. Every
 * {@code configValue}-th poll asks the controller for the whole configuration again.
 */
class ConfigApplyTask implements Task, ConfigChangeHandler {

    private final AppAgentConfigManager configManager;
    private final LifecycleRegistry lifecycleRegistry;

    ConfigApplyTask(AppAgentConfigManager configManager, LifecycleRegistry lifecycleRegistry) {
        this.configManager = configManager;
        this.lifecycleRegistry = lifecycleRegistry;
    }

    /**
     * Whatever the key, this runs a whole cycle at once on the caller's thread, waiting if a
     * scheduled run holds the lock.
     */
    public void onConfigChange(String key, String value) {
        run();
    }

    public synchronized void run() {
        // The channel is read from the manager on every run rather than kept in this task.
        AppAgentConfig config = configManager.configChannel;
        try {
            RegistrationState registration = AppAgentConfig.accessRegistrationState(config);
            // Only the first run fills in the registry; RegisteredState needs it to start
            // reporting.
            if (registration.getLifecycleRegistry() == null) {
                registration.setLifecycleRegistry(lifecycleRegistry);
            }
            // When registration is due and fails, the cycle ends here, with no file scan and no
            // poll, until a later run registers. When registration succeeds, the poll follows in
            // the same run.
            if (registration.isRegistrationDue() && !registration.register()) {
                return;
            }
            checkConfigFiles();
            poll(config, registration);
        } catch (Exception e) {
            AppAgentConfig.log.warn("configuration poll failed", e);
        }
    }

    private void poll(AppAgentConfig config, RegistrationState registration) throws Exception {
        ConfigChangeEvent request = KernelServices.getInstance().createConfigRequest(
                AppAgentConfig.accessControllerHost(config), AppAgentConfig.accessControllerPort(config),
                config.getMachineID(), AppAgentConfig.accessLogWrapper());
        request.setNodeId(config.getNodeIDString());
        int sequence = AppAgentConfig.accessIncrementRequestSequence(config);
        // Picks full polls: with configValue 5, sequences 5, 10 and 15 request a reset. A
        // configValue of zero or less counts as 1, so every poll is full and there is no division
        // by zero.
        boolean full = sequence % Math.max(1, AppAgentConfig.accessConfigValue(config)) == 0;
        if (full) {
            config.incrementFullConfigRequestsCount();
        }
        request.setResetRequested(full);
        // A snapshot of the listeners, so the same set adds request options and later gets the
        // reply, even if the map changes in between.
        List<ConfigListener> listeners = new ArrayList<ConfigListener>(AppAgentConfig.accessListeners(config).values());
        for (ConfigListener listener : listeners) {
            listener.applyRequestOptions(request);
        }
        // The request is turned into debug text only when a debugger is listening.
        if (AgentDebugEventSender.hasConfigChannelListeners) {
            RequestDebugger.debug(request, "configuration request ");
        }

        ControllerResponse response = request.send();
        // An error response that has not failed still counts as the controller answering, yet the
        // check below ends the poll for it.
        boolean answered = response != null && !response.isFailed();
        AppAgentConfig.accessNotifyConnectivityEvent(config, new ConnectivityEvent(answered, Clock.now()));
        // With no response the status logged is null.
        if (response == null || response.isError() || response.isFailed()) {
            AppAgentConfig.log.warn("configuration poll to " + config.getControllerHost() + ":" + config.getControllerPort()
                    + " failed: " + (response == null ? null : response.getStatus()));
            return;
        }
        ConfigChangeEvent reply = KernelServices.getInstance().parseConfigResponse(response, AppAgentConfig.accessLogWrapper());
        // A reply that cannot be parsed ends the cycle without a log entry here.
        if (reply == null) {
            return;
        }
        if (AgentDebugEventSender.hasConfigChannelListeners) {
            RequestDebugger.debug(reply, "configuration reply ");
        }
        // Only a ticket that is present is passed on, so a reply without one never cancels a
        // pending re-registration; the next run sees it through isRegistrationDue.
        if (reply.getReregisterNodeTicket() != null) {
            registration.setReregisterNodeTicket(reply.getReregisterNodeTicket());
        }
        // Agent-level values are applied before any listener gets the reply.
        apply(config, reply);
        for (ConfigListener listener : listeners) {
            listener.updateRules(reply);
        }
    }

    private void apply(AppAgentConfig config, ConfigChangeEvent reply) {
        // The stop-reporting flag is overwritten on every reply, and the disabled state is then
        // worked out again under the label "configuration poll".
        AppAgentConfig.accessSetStopReporting(config, reply.isStopReportingData());
        AppAgentConfig.accessUpdateAgentDisabled(config, "configuration poll");
        String serverVersion = reply.getServerVersion();
        if (serverVersion != null) {
            config.setServerVersion(serverVersion);
            // Keeps the version both as text and as a parsed Version.
            AppAgentConfig.accessSetControllerVersion(config, new Version(serverVersion));
        }
        if (reply.getAccountProfile() != null) {
            AppAgentConfig.accessSetAccountProfile(reply.getAccountProfile());
        }
        if (reply.getServerId() != null) {
            AppAgentConfig.accessSetServerId(config, reply.getServerId());
        }
        if (reply.getVendorId() != null) {
            AppAgentConfig.accessSetVendorId(config, reply.getVendorId());
        }
        // The controller guid from the reply is used only when no default guid is set, so a
        // default always wins.
        if (reply.getControllerGuid() != null && AppAgentConfig.accessDefaultControllerGuid() == null) {
            AppAgentConfig.accessSetControllerGuid(config, reply.getControllerGuid());
        }
        if (reply.getAccountGuid() != null) {
            AppAgentConfig.accessSetAccountGuid(config, reply.getAccountGuid());
        }
        AppAgentConfig.accessSetSupportCrossAppCorrelation(config, reply.isSupportCrossAppCorrelation());
    }

    /**
     * Tells the listeners of each watched configuration file that it changed or was deleted since the last poll.
     */
    private void checkConfigFiles() {
        // Both maps belong to the manager and are changed in place, so what is recorded here
        // carries over to the next poll.
        Map<String, Long> timestamps = AppAgentConfigManager.getFileTimestamps(configManager);
        Map<String, List<ConfigChangeListener2>> listeners = AppAgentConfigManager.getFileChangeListeners(configManager);
        for (Map.Entry<String, List<ConfigChangeListener2>> entry : listeners.entrySet()) {
            String path = entry.getKey();
            File file = new File(path);
            Long last = timestamps.get(path);
            // A path with no recorded time counts as 0, the same value used for a file that is
            // absent.
            long known = last != null ? last : 0L;
            if (!file.exists()) {
                // Deletion is reported once: after that the recorded 0 matches, and no further
                // event follows until the file comes back.
                if (known != 0L) {
                    timestamps.put(path, 0L);
                    for (ConfigChangeListener2 listener : entry.getValue()) {
                        listener.configFileDeleted(path);
                    }
                }
            } else if (file.lastModified() != known) {
                // The new time is recorded before listeners run, so a listener that throws does
                // not get the same change reported again on the next poll.
                timestamps.put(path, file.lastModified());
                for (ConfigChangeListener2 listener : entry.getValue()) {
                    listener.configFileChanged(path, file.lastModified(), file.length());
                }
            }
        }
    }
}
