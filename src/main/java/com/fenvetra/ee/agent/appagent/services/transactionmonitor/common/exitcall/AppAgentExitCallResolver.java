/*
 * Turns app-agent exit-call configuration carried by a ConfigChangeEvent into a ResolutionSnapshot
 * that maps exit-call keys to the component or application that resolves them. isAffectedBy
 * decides whether an event concerns this resolver. createSnapshot passes the event's resolution
 * info and cross-application resolution info through addResolutionInfos, which fills one shared
 * ResolutionSnapshotData, and then updates the registry held by the base class. The name and the
 * log texts come from a strings table that the static initializer fills when the class is
 * initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

/**
 * AppAgent's resolver.
 */
public class AppAgentExitCallResolver extends BaseExitCallCollector {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    public AppAgentExitCallResolver(ExitCallRegistry exitCallRegistry) {
        super(exitCallRegistry);
    }

    @Override
    public String getName() {
        return strings[5];
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isAffectedBy(ConfigChangeEvent event) {
        // An event that carries exit-call info is always relevant. Otherwise only a non-empty set
        // of references under the BACKEND entity type makes it relevant, so a missing map or an
        // empty set returns false.
        AppAgentExitCallInfo appAgentExitCallInfo = event.getAppAgentExitCallInfo();
        if (appAgentExitCallInfo != null && appAgentExitCallInfo.getExitCallInfo() != null) {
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
    public ResolutionSnapshot createSnapshot(ConfigChangeEvent event) {
        // snapshotData stays null when the event carries no exit-call info. The snapshot is then
        // built around null and holds only the collected ids.
        ResolutionSnapshotData snapshotData = null;
        AppAgentExitCallInfo appAgentExitCallInfo = event.getAppAgentExitCallInfo();
        if (null != appAgentExitCallInfo) {
            ExitCallInfo exitCallInfo = appAgentExitCallInfo.getExitCallInfo();
            if (null != exitCallInfo) {
                snapshotData = new ResolutionSnapshotData();
                // add resolution info to snapshot

                // resolution info
                UnresolvedBackendCallInfo[] ubcis = exitCallInfo.getResolutionInfo();
                if (null != ubcis) {
                    addResolutionInfos(ubcis, snapshotData);
                }

                // Cross-application entries go into the same snapshotData as the plain resolution
                // entries, so both land in one cached-resolution table and one exit-call list.
                ubcis = exitCallInfo.getCrossAppResolutionInfo();
                if (null != ubcis) {
                    addResolutionInfos(ubcis, snapshotData);
                }

                // done even when no resolution info is configured
                updateRegistry(event, snapshotData);
            }
        }

        // The ids from collectIds are added whether or not any resolution data was built.
        ResolutionSnapshot resolutionSnapshot = new ResolutionSnapshot(snapshotData);
        resolutionSnapshot.getIds().addAll(collectIds(event));
        return resolutionSnapshot;
    }

    /**
     * Builds one exit-call key per UnresolvedBackendCallInfo from the exit point type, subtype and
     * properties of its NodeResolutionInfo. It records which descriptor resolves that key, with
     * the entry's own id wrapped as the failed exit-call descriptor. Entries that are null, have
     * an id of zero or less, or have neither a positive component id nor a positive application id
     * are skipped with a log line. With AgentFlags.primary set, the guards fall through and the
     * loop ends after the first element.
     */
    private void addResolutionInfos(UnresolvedBackendCallInfo[] ubcis, ResolutionSnapshotData snapshotData) {
        boolean debug = AgentFlags.primary;
        for (UnresolvedBackendCallInfo ubci : ubcis) {
            if (null == ubci) {
                logger.warn(strings[1]);
                if (!debug) {
                    continue;
                }
            }
            long id = ubci.getId();
            if (id <= 0) {
                logger.warn(strings[2]);
                if (!debug) {
                    continue;
                }
            }
            long acId = ubci.getApplicationComponentId();
            long appId = ubci.getDestinationApplicationId();
            if (acId <= 0 && appId <= 0) {
                // Entries with no positive component or application id are dropped. The debug
                // message is built only when debug logging is on, so with debug off the skip
                // happens before any string work.
                if (!logger.isDebugEnabled()) {
                    continue;
                }
                logger.debug(strings[0] + ubci
                        + strings[3] + strings[4]);
                if (!debug) {
                    continue;
                }
            }
            NodeResolutionInfo nodeResolutionInfo = ubci.getResolutionInfo();
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo exitInfoKey =
                    new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(nodeResolutionInfo.getExitPointType()
                    , NameValuePair.convertNameValuePairsToMap(nodeResolutionInfo.getProperties()));
            exitInfoKey.setExitPointSubtype(nodeResolutionInfo.getExitPointSubtype());
            ComponentDescriptor failedExitCallDescriptor;
            failedExitCallDescriptor = new ComponentDescriptor(id);

            // A positive component id wins. For acId 7, appId 9 and id 42, the key maps to a
            // record of component 7 with failed descriptor 42, and the block is left unless
            // AgentFlags.primary is set. The application branch otherwise runs only when acId is
            // zero or less: acId 0, appId 9 gives a record of 9 with failed 42. addContext gets
            // false in the component case and true in the application case.
            descriptors:
            {
                if (acId > 0) {
                    ComponentDescriptor componentDescriptor = new ComponentDescriptor(acId);
                    // cross-JVM descriptor
                    ExitCallRecord nodeDescriptor = new ExitCallRecord(componentDescriptor,
                            failedExitCallDescriptor);
                    snapshotData.getCachedResolutions().put(exitInfoKey, nodeDescriptor);
                    addContext(snapshotData, componentDescriptor, failedExitCallDescriptor, false);
                    if (!debug) {
                        break descriptors;
                    }
                }
                ComponentDescriptor appDescriptor = new ComponentDescriptor(appId);
                // cross-application descriptor
                ExitCallRecord nodeDescriptor = new ExitCallRecord(appDescriptor,
                        failedExitCallDescriptor);
                snapshotData.getCachedResolutions().put(exitInfoKey, nodeDescriptor);
                addContext(snapshotData, appDescriptor, failedExitCallDescriptor, true);
            }

            // Every entry that reaches this point adds its key to the exit-call list, whichever
            // branch produced its record.
            snapshotData.getExitCallInfos().add(exitInfoKey);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Filled once in the static initializer. Indexes 0 to 4 hold log text and index 5 holds the
     * name.
     */
    private final static String[] strings;

    /**
     * A one-character input gets an extra XOR with a fixed value before decodeString applies its
     * own position-based XOR.
     */
    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 9;
        return c;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5. It then
     * interns the result, so equal texts share one String instance.
     */
    private static String decodeString(char decodeChars[]) {
        int j = decodeChars.length;
        char out[] = decodeChars;
        for (int k = 0; j > k; k++) {
            char ch = out[k];
            int keyStore = 0;
            switch (k % 5) {
                case 0:
                    keyStore = 104;
                    break;
                case 1:
                    keyStore = 12;
                    break;
                case 2:
                    keyStore = 107;
                    break;
                case 3:
                    keyStore = 7;
                    break;
                case 4:
                    keyStore = 9;
                    break;
            }
            out[k] = (char) (ch ^ keyStore);
        }

        return (new String(out)).intern();
    }

    static {
        // Builds the table that getName and the log calls read; it runs at class initialization,
        // after the logger field.
        String str[] = new String[6];
        str[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        str[2] = decodeString(decodeChars(""));
        str[3] = decodeString(decodeChars(""));
        str[4] = decodeString(decodeChars(""));
        str[5] = decodeString(decodeChars(""));
        strings = str;
    }
}
