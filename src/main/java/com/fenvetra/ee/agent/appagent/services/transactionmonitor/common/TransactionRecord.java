/*
 * Records one exit call made during a transaction: the interceptor or exit-call monitor it came
 * from, its start time and measured duration, its names and flags, summed socket read and write
 * figures, and lazily created lists of snapshot exit calls and child records. Each constructor
 * sets at most one origin, and getExitPointType and getExitPointName ask the monitor first, then
 * the interceptor. That type decides in initStartTime whether the precise clock is used, and the
 * tracing flag set there makes computeDuration read the same clock, so computeDuration belongs
 * after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionNodeApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.proto.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionRecord implements TransactionNodeApi {
    private String name;
    private String displayName;
    /**
     * -1 marks a priority that was never set.
     */
    private short priority = -1;
    private String label;
    private String detail;
    private AbstractExitCallMonitor context;
    private TransactionDetails transactionDetails;
    private ExitCallInfo exitCallInfo;
    private CallStackSnapshot callStack;
    private boolean error;
    private boolean reported;

    private String originalName;
    private String shortName;

    private boolean sampled;
    private boolean qualified;
    private boolean internal;
    private boolean collected = false;
    /**
     * Defaults to enabled; setSpan replaces it with the rule's correlation flag.
     */
    private boolean enabled = true;
    /**
     * Both lists stay null until the first add, so their getters can return null; hasExitCalls
     * checks for that.
     */
    private List<SnapshotExitCall> exitCalls = null;
    private List<TransactionRecord> children = null;
    private int sequence;
    public static final String agentName = AgentIdentity.getAgentName();
    /**
     * True when startTime came from Clock.preciseTime; computeDuration then reads the same clock,
     * so start and end of a duration always come from one clock.
     */
    private boolean tracing = false;

    private long startTime;
    private long duration;
    private long cpuTime;

    /**
     * countA, sumA and sumB are the read count, bytes read and read time exposed by the
     * socket-read getters; countB, sumC and sumD are the write counterparts.
     */
    private int countA;
    private long sumA;
    private long sumB;
    private int countB;
    private long sumC;
    private long sumD;
    private Collection<NetworkCall> networkCalls;

    private ErrorRecord sourceInfo;
    /**
     * Package-private, unlike the other fields; read by getExitPointType, getExitPointName and
     * toString when no monitor is set.
     */
    AbstractExitPointInterceptor source;
    private BackendDiscoveryRule binding = null;
    private String toComponentId;
    private String sequenceCounter;
    private boolean customActivity;

    public boolean isTracing() {
        return tracing;
    }

    public BackendDiscoveryRule getBinding() {
        return binding;
    }

    /**
     * A null rule is stored but leaves enabled as it was; a non-null rule sets enabled from its
     * correlation flag.
     */
    public void setSpan(BackendDiscoveryRule rule) {
        this.binding = rule;
        if (this.binding != null) {
            setEnabled(this.binding.isCorrelationEnabled());
        }
    }

    public TransactionRecord(AbstractExitCallMonitor context) {
        // context must be set before initStartTime, which reads the exit point type through it.
        this.context = context;
        initStartTime();
    }

    // Exit point types flagged for precise timing use the precise clock.
    private void initStartTime() {
        // The type's ConfigKeys index selects its flag in preciseTimingEnabled; a null type falls
        // back to Clock.now.
        if (getExitPointType() != null
                && TransactionMonitorService3.preciseTimingEnabled[ConfigKeys
                        .indexOf(getExitPointType())]) {
            this.startTime = Clock.preciseTime();
            tracing = true;
        } else {
            this.startTime = Clock.now();
        }
    }

    /**
     * Leaves startTime at 0, tracing false and both origins null, so getExitPointType returns null
     * for such a record.
     */
    public TransactionRecord() {
    }

    public TransactionRecord(AbstractExitPointInterceptor source) {
        this.source = source;
        initStartTime();
    }

    /** The component (tier) the call went to, by id. */
    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    /** The call's place among the transaction's exit calls, as its correlation logs it. */
    public void setSnapshotSequenceCounter(String sequenceCounter) {
        this.sequenceCounter = sequenceCounter;
    }

    /** The call is a custom activity (a thread hand-off) rather than a call to a backend. */
    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public List<SnapshotExitCall> getExitCalls() {
        return this.exitCalls;
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        if (null == this.exitCalls) {
            // Created on first add with room for two entries.
            this.exitCalls = new ArrayList(2);
        }
        this.exitCalls.add(exitCall);
    }

    public List<TransactionRecord> getChildren() {
        return this.children;
    }

    public void addChild(TransactionRecord record) {
        if (null == this.children) {
            this.children = new ArrayList(2);
        }
        this.children.add(record);
    }

    public void removeChild(TransactionRecord record) {
        if (null != this.children) {
            // Removes the first element equal to record, as List.remove(Object) does; with no list
            // yet nothing happens.
            this.children.remove(record);
        }
    }

    public boolean hasExitCalls() {
        return (null != this.exitCalls) && (this.exitCalls.size() > 0);
    }

    public String getName2() {
        return this.name;
    }

    /**
     * Built on first call and cached, so later changes to name or qualified do not change it. A
     * qualified record formats messages[7] and the name with the pattern messages[6]; otherwise
     * the name is used as is.
     */
    public String getDisplayName() {
        if (this.displayName == null) {
            if (this.qualified) {
                this.displayName = String.format(messages[6], new Object[] {
                        messages[7], this.name });
            } else {
                this.displayName = this.name;
            }
        }
        return this.displayName;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setName(String name) {
        String prefix = "";
        while (prefix.length() > 0 && name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        this.name = name;
    }

    public void computeDuration() {
        // Uses the clock that set startTime, as recorded in tracing; each call overwrites the
        // previous duration.
        if (this.isTracing()) {
            this.duration = (Clock.preciseTime() - this.startTime);
        } else {
            this.duration = (Clock.now() - this.startTime);
        }
    }

    public int getDuration() {
        // Narrowed to int, so a duration beyond Integer.MAX_VALUE does not keep its value.
        return (int) this.duration;
    }

    public ExitCallInfo getExitCallInfo() {
        return this.exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public boolean matchesKey(ExitCallMonitor eci) {
        return StringUtils.areEqual(this.context, eci);
    }

    public boolean isEqualTo(Object o) {
        return StringUtils.areEqual(this, o);
    }

    public boolean isError() {
        return this.error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isInternal() {
        // name must be set first, since a null name makes equals throw NullPointerException; a
        // record named as the agent counts as internal even when the flag is false.
        return (this.name.equals(agentName)) || (this.internal);
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public TransactionExitPointType getExitPointType() {
        // The monitor takes precedence over the interceptor; with neither, the result is null.
        return this.context != null ? this.context.getExitPointType()
                : this.source != null ? this.source.getExitPointType() : null;
    }

    public String getExitPointName() {
        return this.context != null ? this.context.getExitPointName()
                : this.source != null ? this.source.getExitPointName() : null;
    }

    // Uses the exit point name where the policy asks for it, else the type's name.
    public String getResolvedName() {
        // When the policy does not track by name and the type is null, the result is null.
        if (ExitPointPolicyFactory.getInstance().isTrackedByName(getExitPointType(),
                getExitPointName())) {
            return getExitPointName();
        }
        return getExitPointType() != null ? ConfigKeys.keyFor(
                getExitPointType(), getExitPointType()) : null;
    }

    public boolean isSampled() {
        return this.sampled;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    @Override
    public String toString() {
        // The origin's short class name, or null when there is none, goes into the text;
        // identityHashCode tells apart records that otherwise print alike.
        Class clz = (this.context != null) ? this.context.getClass()
                : this.source != null ? this.source.getClass() : null;
        String sourceStr = clz != null ? ReflectionUtils.getShortClassName(clz) : null;
        StringBuilder sb = new StringBuilder();
        sb.append(messages[1]).append(sourceStr).append(messages[0])
                .append(getExitPointType()).append(messages[3]).append(this.name)
                .append('\'').append(messages[5]).append(this.detail).append('\'')
                .append(messages[2]).append(this.exitCallInfo)
                .append(messages[4]).append(System.identityHashCode(this))
                .append(']');
        return sb.toString();
    }

    public void setSourceInfoContext(ErrorRecord sourceInfoCtx) {
        this.sourceInfo = sourceInfoCtx;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return this.sequence;
    }

    public ErrorRecord getSourceInfo() {
        return this.sourceInfo;
    }

    public boolean hasData() {
        // True once any one of name, detail or exit call info is set.
        return (this.name != null) || (this.detail != null)
                || (this.exitCallInfo != null);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setDetails(TransactionDetails transactionDetails) {
        this.transactionDetails = transactionDetails;
    }

    public TransactionDetails getTransactionDetails() {
        return this.transactionDetails;
    }

    public void setCallStack(CallStackSnapshot callStack) {
        this.callStack = callStack;
    }

    public CallStackSnapshot getCallStack() {
        return this.callStack;
    }

    public boolean isExcluded() {
        // Always false for this class.
        return false;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public short getPriority() {
        return this.priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public boolean isCollected() {
        return this.collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isReported() {
        return this.reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getOriginalName() {
        return this.originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public long getCpuTime() {
        return this.cpuTime;
    }

    public void captureServerTime(ChildTransaction ec) {
        // A null ec or a null timer leaves cpuTime unchanged.
        if (ec != null) {
            if (ec.getTimer() != null)
                this.cpuTime = ec.getTimer().getTime();
        }
    }

    /**
     * Adds one read: a to the bytes-read total, b to the read-time total. Example: reads (100, 5)
     * and (50, 3) give count 2, bytes 150, time 8.
     */
    void recordFirst(long a, long b) {
        this.sumA += a;
        this.sumB += b;
        this.countA += 1;
    }

    /**
     * Adds one write the same way: c to bytes written, d to write time.
     */
    void recordSecond(long c, long d) {
        this.sumC += c;
        this.sumD += d;
        this.countB += 1;
    }

    public int getSocketReadCount() {
        return this.countA;
    }

    public long getSocketBytesRead() {
        return this.sumA;
    }

    public long getSocketReadTime() {
        return this.sumB;
    }

    public int getSocketWriteCount() {
        return this.countB;
    }

    public long getSocketBytesWritten() {
        return this.sumC;
    }

    public long getSocketWriteTime() {
        return this.sumD;
    }

    public boolean hasSnapshot() {
        // True once at least one read or write has been recorded.
        return this.countA + this.countB > 0;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    public boolean isQualified() {
        return this.qualified;
    }

    public void setNetworkCalls(Collection<NetworkCall> calls) {
        this.networkCalls = calls;
    }

    public Collection<NetworkCall> getNetworkCalls() {
        // Never returns null: an unset collection reads as an empty one.
        if (this.networkCalls == null) {
            return CollectionUtils2.emptyCollection();
        }
        return this.networkCalls;
    }

    /**
     * Texts used by getDisplayName and toString, selected by index.
     */
    private static final String[] messages = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()) };

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int rand;
            switch (i % 5) {
                case 0:
                    rand = 71;
                    break;
                case 1:
                    rand = 1;
                    break;
                case 2:
                    rand = 119;
                    break;
                case 3:
                    rand = 91;
                    break;
                default:
                    rand = 115;
            }
            chars[i] = ((char) (chars[i] ^ rand));
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // The exit-call monitor that made this record (null for records made otherwise); a custom activity
    // builds a correlation header only for a record such a monitor correlates (CustomActivityUtil.resolveExitCallId).
    public AbstractExitCallMonitor getCorrelationContext() {
        return context;
    }
}
