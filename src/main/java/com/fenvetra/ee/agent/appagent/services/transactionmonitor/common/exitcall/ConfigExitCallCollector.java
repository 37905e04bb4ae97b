/*
 * Turns the machine IP/port configuration in a ConfigChangeEvent into a ResolutionSnapshot keyed
 * by exit-call info, and keeps the registry's sequence in step with that configuration.
 * assignVersion stamps the event with the registry sequence. afterProcess replaces that sequence
 * with the configuration's timestamp, so an event versioned after one that carried IP/port data
 * receives that timestamp. Backend entity changes also make an event relevant even when it has no
 * IP/port data.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Config change event collector
 */
public class ConfigExitCallCollector extends BaseExitCallCollector {
    /**
     * Public, so other code can log under the same category. Its name comes from the decoding
     * helpers below.
     */
    public final static Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    public ConfigExitCallCollector(ExitCallRegistry exitCallRegistry) {
        super(exitCallRegistry);
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isAffectedBy(ConfigChangeEvent event) {
        // IP/port data alone makes the event relevant; otherwise only a non-empty BACKEND
        // reference set does.
        if (event.getMachinesIPPortConfig() != null) {
            return true;
        }

        Map<String, Set<String>> appRefByEntityTypeMap = event.getAppRefByEntityType();
        if (appRefByEntityTypeMap == null) {
            return false;
        }
        // any change to backend entities counts
        Set<String> btClass = appRefByEntityTypeMap.get(EntityType.BACKEND.toString());
        if ((btClass != null) && !btClass.isEmpty()) {
            return true;
        }
        return false;

    }

    @Override
    public void assignVersion(ConfigChangeEvent event) {
        // A reset request gets version -1 and returns here unless AgentFlags.primary is set, in
        // which case the registry sequence overwrites it.
        if (event.isResetRequested()) {
            event.setVersion(-1);
            if (!AgentFlags.primary) {
                return;
            }
        }
        long ctr = this.registry.getSequence();
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0] + ctr + "");
        }
        event.setVersion(ctr);
    }

    @Override
    public void afterProcess(ConfigChangeEvent event) {
        // The base class runs first, then the configuration timestamp replaces the registry
        // sequence. Events without IP/port data leave the sequence unchanged.
        super.afterProcess(event);
        MachinesIPPortConfig ipPortConfig = event.getMachinesIPPortConfig();
        if (ipPortConfig != null) {
            registry.setSequence(ipPortConfig.getTimestamp());
        }
    }

    @Override
    public ResolutionSnapshot createSnapshot(ConfigChangeEvent event) {
        // With AgentFlags.primary set, each of the three loops below stops after its first
        // element, so only one exit-call key is built.
        boolean debug = AgentFlags.primary;
        MachinesIPPortConfig ipPortConfig;
        ipPortConfig = event.getMachinesIPPortConfig();
        ResolutionSnapshotData snapshotData = null;
        if (ipPortConfig != null) {
            snapshotData = new ResolutionSnapshotData();

            // A nested map from component id to unresolved backend id to the NodeResolutionInfo
            // entries that describe that backend's exit calls.
            Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo =
                    ipPortConfig.getComponentIdVsUnresolvedIdVsResolutionInfo();

            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + componentIdVsUnresolvedIdVsResolutionInfo);
            }

            if (null != componentIdVsUnresolvedIdVsResolutionInfo) {
                // component based matching
                for (Long acId : componentIdVsUnresolvedIdVsResolutionInfo.keySet()) {

                    Map<Long, NodeResolutionInfo[]> unresolvedBackendIdvsPojoInfos = componentIdVsUnresolvedIdVsResolutionInfo
                            .get(acId);


                    for (Long unresolvedBackendId : unresolvedBackendIdvsPojoInfos.keySet()) {
                        NodeResolutionInfo[] uninfos = unresolvedBackendIdvsPojoInfos
                                .get(unresolvedBackendId);

                        // Each info entry becomes a key of exit point type, subtype and
                        // properties, mapped to a record that pairs the component with the
                        // unresolved backend id. For component 7 and unresolved id 42, every info
                        // under them maps to component 7 with failed descriptor 42. addContext
                        // gets false, the same value the app-agent resolver passes for a component
                        // id.
                        for (NodeResolutionInfo nodeInfo : uninfos) {
                            Map<String, String> props = NameValuePair.convertNameValuePairsToMap(nodeInfo.getProperties());
                            ExitCallInfo exitInfoKey = new ExitCallInfo
                                    (nodeInfo.getExitPointType(), props);

                            exitInfoKey.setExitPointSubtype(nodeInfo.getExitPointSubtype());
                            ComponentDescriptor componentDescriptor;
                            componentDescriptor = new ComponentDescriptor(acId);

                            ComponentDescriptor failedExitCallDescriptor;
                            failedExitCallDescriptor = new ComponentDescriptor(unresolvedBackendId);

                            // cross-JVM descriptor
                            ExitCallRecord nodeDescriptor = new ExitCallRecord(componentDescriptor,
                                    failedExitCallDescriptor);

                            snapshotData.getCachedResolutions().put(exitInfoKey, nodeDescriptor);

                            // component context
                            addContext(snapshotData, componentDescriptor, failedExitCallDescriptor, false);

                            snapshotData.getExitCallInfos().add(exitInfoKey);
                            if (debug) {
                                break;
                            }
                        }
                        if (debug) {
                            break;
                        }
                    }
                    if (debug) {
                        break;
                    }
                }

            }
        }

        // When no IP/port data is present, the snapshot is built with null data and still carries
        // the ids from collectIds.
        ResolutionSnapshot resolutionSnapshot = new ResolutionSnapshot(snapshotData);
        resolutionSnapshot.getIds().addAll(collectIds(event));
        return resolutionSnapshot;
    }

    /**
     * Three entries: trace text for assignVersion, the name, and debug text for createSnapshot.
     */
    private final static String[] strings;

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0x4b;
        return c;
    }

    /**
     * Uses the same position-based XOR scheme as the resolver, but with its own five keys; the
     * result is interned.
     */
    private static String decodeString(char decodeChars[]) {
        int j = decodeChars.length;
        char out[] = decodeChars;
        for (int k = 0; j > k; k++) {
            char ch = out[k];
            int keyStore = 0;
            switch (k % 5) {
                case 0:
                    keyStore = 124;
                    break;
                case 1:
                    keyStore = 95;
                    break;
                case 2:
                    keyStore = 73;
                    break;
                case 3:
                    keyStore = 22;
                    break;
                case 4:
                    keyStore = 75;
                    break;
            }
            out[k] = (char) (ch ^ keyStore);
        }

        return (new String(out)).intern();
    }

    static {
        // Runs at class initialization; getName and the log calls depend on it.
        String str[] = new String[3];
        str[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        str[2] = decodeString(decodeChars(""));
        strings = str;
    }
}
