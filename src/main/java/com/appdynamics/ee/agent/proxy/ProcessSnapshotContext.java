/*
 * Per-request state for a process snapshot: timing, enablement flags, the snapshot policy, the
 * snapshot id and the BT info response sent back. buildBtInfoResponse builds and keeps the
 * response. recordSnapshot uses the policy to create a snapshot through the transaction context,
 * fills in execution time, call graph and ID properties, and submits it through the transaction
 * monitor. Package-level static readers expose the continuing, flagged and snapshotCreated flags,
 * which have no instance getters.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGrapher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.ConfigKeys;

public class ProcessSnapshotContext
{

    /**
     * Indexes 0 and 2 build the missing-policy error message, 1 is the disabled-policy debug
     * message, and 3 to 5 are property keys for the snapshot GUID, correlation ID and request
     * GUID.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private long startTime;
    private boolean enabled;
    private boolean captureEnabled;
    private long snapshotId;
    /**
     * Starts as the shared defaults. A null passed to setPolicy makes recordSnapshot log an error
     * and create nothing.
     */
    private SnapshotSettings policy = SnapshotSettings.defaults;
    private long timeSpent;
    private PHPAgentProtobufs.BTInfoResponse btInfoResponse;

    private boolean flagged = false;
    private boolean continuing = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(long snapshotId) {
        this.snapshotId = snapshotId;
    }

    public PHPAgentProtobufs.BTInfoResponse getBtInfoResponse() {
        return btInfoResponse;
    }

    /**
     * The call graph request is attached only when ProxyAgentBase returns one. The built response
     * is kept, so getBtInfoResponse and the error log in createSnapshot read the same object.
     */
    public PHPAgentProtobufs.BTInfoResponse buildBtInfoResponse(PHPAgentProtobufs.BTInfoResponse.Builder builder) {
        PHPAgentProtobufs.ProcessCallGraphRequest callGraphReq = ProxyAgentBase.getInstance().buildCallGraphRequest();
        if (callGraphReq != null) {
            builder.setProcessCallGraphReq(callGraphReq);
        }
        this.btInfoResponse = builder.build();
        return this.btInfoResponse;
    }

    /**
     * flagged is set only here, so it stays false until initialize runs.
     */
    public void initialize(long startTime, boolean flag) {
        this.startTime = startTime;
        flagged  = flag;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setPolicy(SnapshotSettings settings) {
        policy = settings;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    private boolean snapshotCreated = false;

    /**
     * Returns without side effects when no snapshot is created, which happens when the policy is
     * null or disabled. Otherwise order matters: createSnapshot attaches the snapshot to the
     * transaction context, prepareSnapshot runs before the properties are added, submitSnapshot
     * runs last, and snapshotCreated turns true only after submission.
     */
    public void recordSnapshot(TransactionContext5 transactionContext, CallGraph callGraph1, ExitCallData exitCall,
                               String snapshotGuid, String correlationId, String requestGuid, CallGrapher callGrapher, int timeTaken) {
        Snapshot snapshot = createSnapshot(transactionContext, exitCall);
        if (snapshot == null)
            return;

        snapshot.setCallGraph(callGraph1);
        int timeSpent = 0;
        // The call graph root's time wins and timeTaken is the fallback. Example: a root of 250 ms
        // with timeTaken 300 gives 250; a null graph or null root gives 300.
        if (callGraph1 != null && callGraph1.getRoot() != null) {
            timeSpent = callGraph1.getRoot().getTimeSpentInMilliSec();
        } else {
            timeSpent = timeTaken;
        }
        snapshot.setExecutionTime(timeSpent);

        TransactionMonitorService3.getTransactionMonitor().prepareSnapshot(transactionContext);
        snapshot.addCallGrapher(callGrapher);
        snapshot.addProperty(STRINGS[3], snapshotGuid);
        // Null IDs are skipped. The asserts reject empty IDs only when assertions are enabled with
        // -ea.
        if (correlationId != null) {
            assert(!correlationId.isEmpty());
            snapshot.addProperty(STRINGS[4], correlationId);
        }
        if (requestGuid != null) {
            assert(!requestGuid.isEmpty());
            snapshot.addProperty(STRINGS[5], requestGuid);
        }

        TransactionMonitorService3.getTransactionMonitor().submitSnapshot(transactionContext);
        snapshotCreated = true;
    }

    private Snapshot createSnapshot(TransactionContext5 transactionContext, ExitCallData exitCall) {
        if (policy == null) {
            RequestInfoRegistry.logger.error(STRINGS[0]+btInfoResponse.getRequestID()+STRINGS[2]+btInfoResponse.getMessageID());
            return null;
        }
        // The snapshot gets the keyed policy name, the policy's own name, the registry's snapshot
        // service and the exit call. It then takes its description and session state from the same
        // policy.
        if (policy.isEnabled()) {
            Snapshot snapshot = transactionContext.createSnapshot(policyName(policy),
                    policy.getName(),
                    RequestInfoRegistry.getSnapshotService(),
                    exitCall);
            transactionContext.setSnapshot(snapshot);
            snapshot.setDescription(policy.getDescription());
            snapshot.setSession(policy.getState());
            return snapshot;
        } else {
            if (RequestInfoRegistry.logger.isDebugEnabled()){
                RequestInfoRegistry.logger.debug(STRINGS[1]);
            }
        }
        return null;
    }

    /**
     * Both branches pass the same value twice to ConfigKeys.keyFor. The continuing policy replaces
     * the settings' own policy when ResolutionData reports that it applies.
     */
    private static String policyName(SnapshotSettings settings) {
        if (ResolutionData.usesContinuingPolicy(settings)) {
            return ConfigKeys.keyFor(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING);
        }
        return ConfigKeys.keyFor(settings.getPolicy(), settings.getPolicy());
    }

    /**
     * These static readers take the context as an argument and are package-private, so only this
     * package sees these flags.
     */
    static boolean isContinuing(ProcessSnapshotContext context) {
        return context.continuing;
    }

    static boolean isSnapshotCreated(ProcessSnapshotContext context) {
        return context.snapshotCreated;
    }

    static boolean isFlagged(ProcessSnapshotContext context) {
        return context.flagged;
    }

    // Reverses the XOR masking applied to embedded string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
