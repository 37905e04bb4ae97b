/*
 * Gives the configuration poll two hooks. applyRequestOptions marks a reset request with version
 * -1. updateRules, for answers the subclass declares relevant, asks the subclass for a snapshot,
 * installs it in the registry and logs. Subclasses build their snapshot with the protected
 * helpers: updateRegistry marks it complete and replaces every listed call, collectIds reads the
 * backend ids of the change, and addContext records where a source's calls go.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A part of the configuration poll that resolves backend calls: when the controller's answer concerns it, it builds
 * a {@link ResolutionSnapshot} of the answer and installs it in the exit-call registry.
 */
public abstract class BaseExitCallCollector implements ConfigListener {

    protected final ExitCallRegistry registry;

    protected BaseExitCallCollector(ExitCallRegistry registry) {
        this.registry = registry;
    }

    public abstract String getName();

    protected abstract Logger getLogger();

    public abstract boolean isAffectedBy(ConfigChangeEvent event);

    public abstract ResolutionSnapshot createSnapshot(ConfigChangeEvent event);

    public void applyRequestOptions(ConfigChangeEvent request) {
        assignVersion(request);
    }

    /**
     * Order matters: the snapshot is built and installed before afterProcess runs, and an
     * unrelated answer leaves the registry untouched.
     */
    public void updateRules(ConfigChangeEvent response) {
        if (!isAffectedBy(response)) {
            return;
        }
        ResolutionSnapshot snapshot = createSnapshot(response);
        registry.restoreState(snapshot);
        afterProcess(response);
    }

    /** The version of the resolutions the request asks for; a reset asks for all of them again. */
    public void assignVersion(ConfigChangeEvent event) {
        // Without a reset, the request keeps the version it already has.
        if (event.isResetRequested()) {
            event.setVersion(-1);
        }
    }

    public void afterProcess(ConfigChangeEvent event) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(getName() + ": backend resolutions applied");
        }
    }

    /**
     * Completes the snapshot from the controller's answer: the answer lists all resolutions, so the calls it
     * resolves drop their earlier resolution and the ids it leaves without a destination are ignored.
     */
    protected void updateRegistry(ConfigChangeEvent event, ResolutionSnapshotData data) {
        data.setComplete(true);
        // Every call in the answer is also marked removed, so its earlier resolution is dropped
        // before the new one applies.
        data.getRemovedCalls().addAll(data.getExitCallInfos());
        AppAgentExitCallInfo appInfo = event.getAppAgentExitCallInfo();
        ExitCallInfo info = appInfo != null ? appInfo.getExitCallInfo() : null;
        if (info != null) {
            addIgnored(info.getResolutionInfo(), data);
            addIgnored(info.getCrossAppResolutionInfo(), data);
        }
    }

    private static void addIgnored(UnresolvedBackendCallInfo[] infos, ResolutionSnapshotData data) {
        if (infos == null) {
            return;
        }
        for (UnresolvedBackendCallInfo info : infos) {
            // An id is ignored only when it is positive and has neither a component nor a
            // destination application: id 42 with component 0 and destination 0 is ignored, but
            // with component 7 it is not.
            if (info != null && info.getId() > 0 && info.getApplicationComponentId() <= 0
                    && info.getDestinationApplicationId() <= 0) {
                data.getIgnoredIds().add(info.getId());
            }
        }
    }

    /** The ids of the backends the change concerns: their earlier resolutions are dropped. */
    protected Set<Long> collectIds(ConfigChangeEvent event) {
        Set<Long> ids = new HashSet<Long>();
        Map<String, Set<String>> refs = event.getAppRefByEntityType();
        // No references, or no BACKEND entry, gives an empty set, never null.
        Set<String> backends = refs != null ? refs.get(EntityType.BACKEND.toString()) : null;
        if (backends != null) {
            for (String id : backends) {
                try {
                    // Ids are trimmed first, so " 17" gives 17; a non-numeric one such as "abc" is
                    // logged at debug and skipped.
                    ids.add(Long.valueOf(id.trim()));
                } catch (NumberFormatException e) {
                    getLogger().debug("not a backend id: " + id);
                }
            }
        }
        return ids;
    }

    /** Records that calls registered under {@code source} go to {@code destination} (another application or JVM). */
    protected void addContext(ResolutionSnapshotData data, ComponentDescriptor destination, ComponentDescriptor source,
                              boolean crossApplication) {
        // Keyed by source, so a second destination for the same source replaces the first.
        data.getResolutionStates().put(source, new ResolutionState(destination, crossApplication));
    }
}
