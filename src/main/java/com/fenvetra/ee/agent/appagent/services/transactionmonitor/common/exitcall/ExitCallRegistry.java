/*
 * Tracks a tier's outgoing exit calls from first sight to resolution. Unresolved calls wait in a
 * bounded pending map that the controller side reads through getUnresolvedBackendCalls. Answers
 * come back through addResolutions, addResolutionInfos or addResolution, which move each call into
 * the same-application map or into the cross-application map, where a ResolutionState is kept per
 * source id. Metrics seen before a call is resolved are buffered per call and business transaction
 * by addMetric, and flushMetrics reports them once the resolved id is known. Separate bounded id
 * maps hold unresolved and ignored ids, and restoreState rebuilds the cross-application state from
 * a snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppExitMetric;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.events.AgentEventData;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of outgoing calls from a tier and how they have been
 * resolved.
 * 
 * Calls that have not been resolved are added to a pending resolution
 * list, which can be fetched to request resolution information.
 */
public class ExitCallRegistry
{
    /**
     * Assigned at the end of the static initializer, after the message table has been built.
     */
    public static final Logger LOG;

    /**
     * Placeholder value for the maps used as sets (pendingCalls, unresolvedIds, ignoredIds), where
     * only key presence matters.
     */
    public static final String EMPTY = "";
    /**
     * Returned by getExitPointName when naming is disabled or no resolved name exists; set in the
     * static initializer.
     */
    public static final String DEFAULT_VALUE;

    /*
     * Holds up to the specified number of pending exit calls.
     */
    private final ActiveRequestMap<ExitCallInfo, String> pendingCalls;
    /*
     * Holds resolutions of exit calls within this application.
     */
    private final ActiveRequestMap<ExitCallInfo, AbstractExitPointComponent> resolvedCalls = new ActiveRequestMap<ExitCallInfo,AbstractExitPointComponent>();

    /**
     * Holds resolutions of exit calls to components of other
     * applications.
     */
    private volatile ActiveRequestMap<ExitCallInfo, AbstractExitPointComponent> cachedResolutions
        = new ActiveRequestMap<ExitCallInfo, AbstractExitPointComponent>();

    /**
     * Keyed by the source exit-call id built in addResolution; each state holds the destination
     * application, the correlation flag and the timestamp read by isResolutionStale. restoreState
     * assigns a new map here rather than clearing it, and volatile makes the new map visible to
     * threads that read the field.
     */
    private volatile ActiveRequestMap<ComponentDescriptor, ResolutionState> resolutionStates
    	= new ActiveRequestMap<ComponentDescriptor, ResolutionState>();
    
    /**
     * Two levels of buffering: call, then business transaction, then the set of metrics seen
     * before the call was resolved. Bounded to 500 calls by the BoundedCacheMap built in the
     * constructor.
     */
    private final ActiveRequestMap<ExitCallInfo, ActiveRequestMap<BusinessTransaction2, ConcurrentSet<CrossAppExitMetric>>> metricsByCall;

    /**
     * Holds resolutions looked up by name.
     */
    private final ActiveRequestMap<String, AbstractExitPointComponent> resolutionsByName
        = new ActiveRequestMap<String, AbstractExitPointComponent>();

    /**
     * Filled by getExitPointName with a key made of a fixed prefix plus the backend name; cleared
     * together with resolutionsByName by clearNameCaches.
     */
    private final ActiveRequestMap<String, AbstractExitPointComponent> resolutionsByKey
        = new ActiveRequestMap<String, AbstractExitPointComponent>();
    
    /*
     * Holds a set of Exit Call IDs that did not have resolution 
     * information.
     */
    private final ActiveRequestMap<Long, String> unresolvedIds;
    /*
     * Holds a set of Exit Call IDs that are not wanted.
     */
	private final ActiveRequestMap<Long, String> ignoredIds;

    /**
     * Supplies the overflow backend resolver, event publishing and the naming switch;
     * registerPendingListener skips its observer when this is null.
     */
    private final TransactionMonitor agentContext;
    
    /**
     * Turns an exit point type and subtype into the backend name that getExitPointName puts into
     * its key; exitCallStore is built with the same resolver.
     */
    private final DiscoveryFilter nameResolver;
    
    /**
     * Keeps one synthesized ExitCallInfo per type and subtype, so repeated getExitPointName calls
     * look up pending and resolved entries with the same key object.
     */
    private final ExitCallStore exitCallStore;

    /**
     * Used as an unknown value within the registry.
     */
    public static final int UNSET = -1;

    /**
     * Current id sequence.
     */
    private LongCounter idSequence = new SimpleLongCounter(UNSET);

    /**
     * 300000 ms, that is five minutes, unless timeoutMillis is changed.
     */
    private static final long DEFAULT_TIMEOUT = 300000L;
    /**
     * How long a cross application resolution stays fresh before it is
     * considered stale.
     */
    private long timeoutMillis = DEFAULT_TIMEOUT;

    /**
     * Message and name table built by the static initializer; the numeric indexes used throughout
     * the class refer to its fill order.
     */
    private static final String[] strings;
    
    /**
     * Public constructure for the registry. Starts the listeners that
     * guard the registry from overcapacity of pending calls, and sets
     * out the local list of concurrent maps that will be used for the
     * different registry scenarios.
     */
	public ExitCallRegistry(TransactionMonitor agentContext, DiscoveryFilter resolver)
	{
		boolean flag = AgentFlags.This;
        this.agentContext = agentContext;
        // pendingCalls must be assigned before registerPendingListener runs, because the listener
        // is built around this map; the map holds at most 500 calls.
        this.pendingCalls = new BoundedCacheMap<ExitCallInfo, String>(500, strings[16], strings[14], agentContext);
        registerPendingListener();
        this.metricsByCall = new BoundedCacheMap<ExitCallInfo, ActiveRequestMap<BusinessTransaction2, ConcurrentSet<CrossAppExitMetric>>>(500, strings[16], strings[17], agentContext);
        // The unresolved and ignored id maps are each bounded to 100 ids.
        this.unresolvedIds = new BoundedCacheMap<Long, String>(100, strings[16], strings[13], agentContext);
        this.ignoredIds = new BoundedCacheMap<Long, String>(100, strings[16], strings[15], agentContext);
        // The store and nameResolver share the same resolver instance.
        this.exitCallStore = new ExitCallStore(resolver);
        this.nameResolver = resolver;
        if (AgentFlags.toggle) {
            AgentFlags.This = !flag;
        }
	}

	/**
	 * Retrieves the currently unresolved backend calls as a copy, so
	 * that the collection can be used outside of synchronized blocks.
	 * @param remove Remove the pending calls from the call registry 
	 * when extracting the information.
	 */
    public List<UnresolvedBackendCallInfo> getUnresolvedBackendCalls(boolean remove)
	{
        // Builds one DTO per pending call: identifying properties become the resolution info, and
        // optional properties become the meta info.
        List<UnresolvedBackendCallInfo> infos = new ArrayList<UnresolvedBackendCallInfo>();
        for (JavaSpecificIterator i = pendingCalls.keyIterator(); i.hasNext();) {
        	ExitCallInfo info = (ExitCallInfo) i.next();
        	
            UnresolvedBackendCallInfo unresolved = new UnresolvedBackendCallInfo();
            unresolved.setResolutionInfo(
                new NodeResolutionInfo(info.getExitPointType(),
                        info.getExitPointSubtype(), NameValuePair.convertMap(info
                                .getIdentifyingProperties())));
            unresolved.setDisplayName(info.getDisplayName());
            unresolved.setMetaInfo(NameValuePair.convertMap(info.getOptionalProperties()));
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[25]
                        + unresolved.getDisplayName()
                        + strings[26]
                        + unresolved.toString());
            }
            infos.add(unresolved);
            // With remove false, the same calls are reported again on the next fetch until a
            // resolution removes them from pendingCalls.
            if (remove) {
            	// Flushes the call from the pending calls.
            	i.remove();
            }
            if (AgentFlags.This) break;
        }
        return infos;
	}

    /**
     * Buffered metrics are flushed first, so they are reported with the id now known. The call is
     * then stored as resolved within this application and dropped from pending.
     */
    private void markResolved(ComponentDescriptor id, ExitCallInfo info)
    {
    	flushMetrics(id, info);

        ExitCallRecord resolvedCall = new ExitCallRecord(id);
        resolvedCalls.put(info, resolvedCall);
    	pendingCalls.remove(info);
    }

    /**
     * The metrics are flushed with the source id, not the destination. The record goes into
     * cachedResolutions and not into resolvedCalls, so only getCachedResolution finds it. A new
     * ResolutionState replaces any earlier one for the source id, which also resets its
     * stale-warning flag.
     */
    private void markResolvedAcrossApps(ComponentDescriptor sourceId, ComponentDescriptor destinationId, ExitCallInfo info, boolean correlation)
    {
    	flushMetrics(sourceId, info);

        ExitCallRecord resolvedCall = new ExitCallRecord(destinationId, sourceId);
        cachedResolutions.put(info, resolvedCall);
    	resolutionStates.put(sourceId, new ResolutionState(destinationId, correlation));
        pendingCalls.remove(info);
    }

    /**
     * Flush the pending metrics with the live id.
     * @param id
     * @param info
     */
	private void flushMetrics(ComponentDescriptor id, ExitCallInfo info)
    {
        // When no metrics were buffered for the call, nothing is reported.
        ActiveRequestMap<BusinessTransaction2, ConcurrentSet<CrossAppExitMetric>> map = metricsByCall.get(info);
        if (map == null) {
            return;
        }
        for (JavaSpecificIterator i = map.keyIterator(); i.hasNext();) {
        	BusinessTransaction2 bt = (BusinessTransaction2) i.next();
			ConcurrentSet<CrossAppExitMetric> set = map.get(bt);
            for (JavaSpecificIterator j = set.elementIterator(); j.hasNext();) {
            	CrossAppExitMetric metric = (CrossAppExitMetric) j.next();
                // Every buffered metric of every business transaction is reported with the id's
                // string form as the resolved value, keeping the metric's own async flag.
                bt.getExitCallReporter().recordExitCall(metric, info, String
                        .valueOf(id), null, 
                        metric.isAsync());
                if (AgentFlags.This)
                	break;
            }
            if (AgentFlags.This)
            	return;
        }
    }

	/**
	 * Passes application id 0, so every entry here is stored as a same-application resolution. A
	 * null map is ignored, and null values are dropped with a warning in addResolution.
	 */
	public void addResolutions(Map<Long, NodeResolutionInfo> resolutions)
	{
		if (resolutions == null) {
			return;
		}
		for (Iterator<Long> i = resolutions.keySet().iterator(); i.hasNext();) {
			long exitCallId = i.next();
			addResolution(exitCallId, 0, resolutions.get(exitCallId), false);
            if (AgentFlags.This) break;
		}
	}
	
	/**
	 * A positive destination application means correlation, and that id is used. Otherwise the
	 * source application id is used without correlation. For example, destApp 12 gives 12 with
	 * correlation; destApp 0 and sourceApp 7 give 7 without it; both 0 give a same-application
	 * resolution.
	 */
	public void addResolutionInfos(Collection<UnresolvedBackendCallInfo> infos)
	{
		for (Iterator<UnresolvedBackendCallInfo> iter = infos.iterator(); iter.hasNext();) {
			UnresolvedBackendCallInfo unresolved = iter.next();
			long id = unresolved.getId();
            long sourceApp = unresolved.getApplicationComponentId();
            long destApp = unresolved.getDestinationApplicationId();
            NodeResolutionInfo resInfo = unresolved.getResolutionInfo();
            boolean correlation = destApp > 0;
			addResolution(id, (correlation ? destApp : sourceApp), resInfo, correlation);
            if (AgentFlags.This) break;
		}
	}

	/**
	 * Rebuilds the ExitCallInfo from the type, subtype and properties. Removing the entry from
	 * pendingCalls and finding its metrics in metricsByCall depend on ExitCallInfo equality
	 * between this rebuilt key and the one registered earlier.
	 */
	public void addResolution(long exitCallId, long applicationId, NodeResolutionInfo resInfo, boolean correlation)
	{
        // A missing resolution is logged and skipped, and the call stays pending.
        if (resInfo == null) {
            LOG.warn(strings[23] + exitCallId
                    + "" + resInfo
                    + strings[24]);
            return;
        }
        
        TransactionExitPointType type = resInfo.getExitPointType();
		String subType = resInfo.getExitPointSubtype();
        Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(resInfo.getProperties());
        
		ComponentDescriptor callId = new ComponentDescriptor(exitCallId);
		ExitCallInfo info = new ExitCallInfo(type, properties);
		info.setExitPointSubtype(subType);
		
		// A positive application id means the call leads into another application.
		if (applicationId > 0) {
			ComponentDescriptor destinationId = new ComponentDescriptor(Long.valueOf(applicationId));
			markResolvedAcrossApps(callId, destinationId, info, correlation);
		}
		else {
			// Just store a resolved call within this application 
			markResolved(callId, info);
		}
	}
	
    /**
     * Creates the per-call map and the per-transaction set on first use. A metric already in the
     * set is not added again, so flushMetrics reports each distinct metric once per flush.
     */
    public void addMetric(final ExitCallInfo info, final BusinessTransaction2 bt, final CrossAppExitMetric metric)
	{
        ActiveRequestMap<BusinessTransaction2, ConcurrentSet<CrossAppExitMetric>> map = metricsByCall.get(info);
        if (map == null) {
            map = new ActiveRequestMap<BusinessTransaction2, ConcurrentSet<CrossAppExitMetric>>();
            metricsByCall.put(info, map);
        }
        ConcurrentSet<CrossAppExitMetric> metrics = map.get(bt);
        if (metrics == null) {
            metrics = new ConcurrentSet<CrossAppExitMetric>();
            map.put(bt, metrics);
        }
        if (!metrics.contains(metric)) {
            metrics.add(metric);
        }
	}
    
	/**
	 * Looks only at same-application resolutions and returns null when the call has none.
	 */
	public AbstractExitPointComponent getResolvedCall(ExitCallInfo exitCall)
	{
		AbstractExitPointComponent record = resolvedCalls.get(exitCall);
		if (record != null) {
			return record;
		}
		else {
			return null;
		}
	}

    /**
     * @return the sequence
     */
    public long getSequence() {
        // Starts at UNSET (-1), and reset sets it back to that value.
        return idSequence.get();
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(long sequence) {
        idSequence.set(sequence);
    }
    
    /**
     * A cached record whose component string is empty is treated as absent and gives null.
     */
    public AbstractExitPointComponent getCachedResolution(ExitCallInfo info)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[11]
                    + info);
        }
        AbstractExitPointComponent record = cachedResolutions.get(info);
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[12] + record
                    + strings[10] + cachedResolutions);
        }
        
        if (record != null && StringUtils.isNotEmpty(record.getComponentString())) {
            return (record);
        }
		
		return null;
    }
    
    /**
     * Exposes the identifiers of the components that have been resolved 
     * or are known to not be resolvable. 
     */
    public long[] getAllComponentIds()
    {
    	// Collects ids from both resolution maps and both id maps into one HashSet, so duplicates
    	// collapse. For example, cached {5}, resolved {5, 8} and unresolved {9} give the three ids
    	// 5, 8 and 9, in no defined order.
    	Collection<AbstractExitPointComponent> resolveds;
    	Set<Long> ids = new HashSet<Long>();
        resolveds = cachedResolutions.values();
        for (Iterator<AbstractExitPointComponent> i = resolveds.iterator(); i.hasNext();) {
        	AbstractExitPointComponent resolved = i.next();
        	ids.add(resolved.getComponent().getId());
            if (AgentFlags.This) break;
        }
        resolveds = resolvedCalls.valueList();
        for (Iterator<AbstractExitPointComponent> i = resolveds.iterator(); i.hasNext();) {
        	AbstractExitPointComponent resolved = i.next();
        	ids.add(resolved.getComponent().getId());
            if (AgentFlags.This) break;
        }
        ids.addAll(unresolvedIds.keyList());
        ids.addAll(ignoredIds.keyList());
        long[] pops = CollectionUtils2.toLongArray(ids);
        return pops;
    }

    /**
     * Counts same-application resolutions and pending calls only; cross-application entries are
     * not part of the limit checked by handleOverflow.
     */
    public int getTotalSize()
    {
        return resolvedCalls.size() + pendingCalls.size();
    }
    
    /**
     * Each identifying property counts as key length plus value length plus 2. The call exceeds
     * the limit only above 760. For example, 10 entries with 30-character keys and 44-character
     * values total exactly 760, which is still allowed.
     */
    public boolean exceedsPropertyLimit(ExitCallInfo info)
    {
        Map<String, String> map = info.getIdentifyingProperties();
        int combinedLength = 0;
        if (map != null && map.size() > 0) {
        	for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
        	    String key = i.next();
        	    String value = map.get(key);
        	    combinedLength += key.length() + value.length() + 2;
        	    if (AgentFlags.This) break;
        	}
        }
        if (combinedLength > 760) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[27] + combinedLength);
            }
            return true;
        }
        else {
            return false;
        }
    }
	
	public final void handleOverflow(ExitCallInfo info, String destination)
    {
        // Reaching the maximum already counts as overflow, because the check uses >=.
        boolean isOverCount = this.getTotalSize() >= TransactionMonitorService3.getMaxExitCalls();
        // The property-length check runs only when the count limit has not been hit, so the debug
        // message names just one cause.
        boolean isOverMap = !isOverCount && exceedsPropertyLimit(info);
        
        if (isOverCount || isOverMap) {
            if (LOG.isDebugEnabled()) {
            	String message;
                if (isOverCount) {
                    message = strings[6]
                            + info + strings[8]
                            + (TransactionMonitorService3.getMaxExitCalls())
                            + strings[9];
                }
                else {
                    message = strings[6]
                            + info + strings[7];
                }
                LOG.debug(message);
            }

            // An overflowing call is marked with an overflow backend from the resolver and is not
            // added to pending.
            info.setOverflowBackend(agentContext.getOverflowBackendResolver().resolve(destination, info));
            return;
        }
        
        /*
         * No overflow means that we should make the call, and then put it aside to resolve.
         */
        addPendingCall(info);
    }

    /** Puts the exit call of a record, unless it went to the overflow backend, among the calls to resolve. */
    public static void register(TransactionRecord record)
    {
        ExitCallInfo info = record.getExitCallInfo();
        if (info != null && !info.isOverflowBackend()) {
            // Goes through the global monitor's registry rather than a given instance.
            TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().addPendingCall(info);
        }
    }

    /**
     * The display name is truncated only when identifying properties exist; a call without them is
     * logged first. A call already pending keeps its existing entry and position.
     */
    public void addPendingCall(ExitCallInfo info)
    {
		Map<String, String> props = info.getIdentifyingProperties();
        if (props == null || props.isEmpty()) {
            LOG.debug(strings[28] + info);
            if (AgentFlags.This) truncateDisplayName(info);
        }
        else {
            truncateDisplayName(info);
        }
        
        if (!pendingCalls.containsKey(info)) {
        	// The map provides ordering. We don't mind that 
        	// we don't keep metric values in the list - don't
        	// need them.
        	pendingCalls.put(info, EMPTY);
        }
    }
	
    /**
     * Cuts a display name longer than 100 characters to its first 100, so a 130-character name
     * keeps 100. Null or empty names are left as they are.
     */
    public void truncateDisplayName(ExitCallInfo info)
	{
        String displayName = info.getDisplayName();
        boolean hasDisplayName = StringUtils.isNotEmpty(displayName);
        if (hasDisplayName && displayName.length() > 100) {
        	info.setDisplayName(displayName.substring(0, 100));
        }
	}
    
    public Collection<Long> getUnresolvedIds()
    {
    	return unresolvedIds.keyList();
    }
    
    public Collection<Long> getIgnoredIds()
    {
    	return ignoredIds.keyList();
    }
    
    /**
     * Unlike markUnresolvedId, this adds the id even when it is already ignored; restoreState
     * relies on that.
     */
    public void addUnresolvedId(Long id)
    {
    	if (!unresolvedIds.containsKey(id)) {
    		unresolvedIds.put(id, EMPTY);
    	}
    }
    
	/**
	 * An id that is already ignored is never marked unresolved again.
	 */
	public void markUnresolvedId(Long id)
	{
		if (ignoredIds.containsKey(id)) {
            return;
        }
		if (!unresolvedIds.containsKey(id)) {
			unresolvedIds.put(id, EMPTY);
		}
	}

	public boolean isUnresolved(ComponentDescriptor id)
	{
		// Compares by the numeric id that the descriptor carries.
		boolean unresolved = unresolvedIds.containsKey(id.getId());
        if (unresolved && LOG.isDebugEnabled()) {
			LOG.debug(strings[1]
					+ id
					+ strings[2]);
		}
        return unresolved;
	}
	
	/**
	 * Moves the id between the two sets in this order, so it ends up only in ignoredIds.
	 */
	public void moveToIgnored(Long id)
	{
		unresolvedIds.remove(id);
		ignoredIds.put(id, EMPTY);
	}

	/** A transaction id of another application that this node must not correlate with: kept with the ignored ids. */
	public boolean isBlacklisted(ComponentDescriptor id)
	{
		return ignoredIds.containsKey(id.getId());
	}

	/** Ignores the id from now on; true when it was not ignored yet. */
	public boolean blacklist(ComponentDescriptor id)
	{
		// putIfAbsent returns null only when the id was newly added.
		return ignoredIds.putIfAbsent(id.getId(), EMPTY) == null;
	}

	/** Forgets the id's pending resolution. */
	public void releaseId(Long id)
	{
		unresolvedIds.remove(id);
	}

	/** Drops the resolution known for the id, so that no exit call resolves to it any more. */
	public void notifyBlacklisted(ComponentDescriptor id)
	{
		resolutionStates.remove(id);
	}

	/**
	 * Returns the destination id's text for the given source id, or null when no resolution state
	 * exists.
	 */
	public String getResolvedValue(final ComponentDescriptor id)
    {
		ResolutionState state = resolutionStates.get(id);
		String backendId = null;
		if (state != null) {
			if (state.isCorrelation()) {
                backendId = ""
                        + state.getDestinationId().toString();
            }
            else {
            	backendId = state.getDestinationId().toString();
            }
		}
		return backendId;
    }
	
	/**
	 * A missing state, or one with a timestamp that is not positive, counts as stale. Otherwise
	 * the state is stale when timestamp plus timeoutMillis is before now. For example, timestamp
	 * 1,000,000, timeout 300,000 and now 1,250,000 give 1,300,000, which is not before now, so the
	 * state is fresh.
	 */
	public boolean isResolutionStale(final ComponentDescriptor id)
	{
        boolean result = true;
		ResolutionState state = resolutionStates.get(id);
		if (state != null && state.getTimestamp() > 0) {
            long now = Clock.now();
            result = state.getTimestamp() + timeoutMillis < now;
            if (LOG.isDebugEnabled()) {
            	LOG.debug(strings[3] + (result));
            }
            // The event fires on the first check that finds this state fresh. The flag stops
            // repeats for this state object until markResolvedAcrossApps replaces it.
            if (!result && !state.isStaleWarningRaised()) {
            	// raise an event to say the stale entry is still in use
            	raiseStaleEvent(now, id, state);
                state.setStaleWarningRaised(true);
            }
        }
		return result;
	}

    private void raiseStaleEvent(final long timestamp, final ComponentDescriptor id,
            final ResolutionState state)
    {
        // Logs the warning and publishes it as a WARN agent event, with the source and destination
        // ids as named values.
        String title = strings[19] + id
                + strings[18] + state.getDestinationId();
        LOG.warn(title);
        Map<String, String> ids = new HashMap<String, String>();
        ids.put(strings[22], id.toString());
        ids.put(strings[21], state.getDestinationId().toString());
        AgentEventData data = new AgentEventData(timestamp, NotificationSeverity.WARN, EventType.AGENT_EVENT, ids, title);
        data.setSubType(strings[20]);
        agentContext.getCommonServices().publishEvent(data);
    }

	/**
	 * Does nothing when no state exists, so it cannot make an unknown id fresh.
	 */
	public void refreshTimestamp(ComponentDescriptor id)
	{
		ResolutionState state = resolutionStates.get(id);
		if (state != null) {
			state.setTimestamp(Clock.now());
		}
	}

    public ResolutionState getResolutionState(ComponentDescriptor id)
    {
        return resolutionStates.get(id);
    }

	public boolean hasPendingCalls()
	{
		return !pendingCalls.isEmpty();
	}
	
    public void putResolutionByName(String key, AbstractExitPointComponent node)
    {
    	resolutionsByName.put(key, node);
    }
    
    public AbstractExitPointComponent getResolutionByName(String key)
    {
    	AbstractExitPointComponent resolution = resolutionsByName.get(key);
        return resolution;
    }

    public void putResolutionByKey(String key, AbstractExitPointComponent node)
    {
        resolutionsByKey.put(key, node);
    }
    
    public AbstractExitPointComponent getResolutionByKey(String key)
    {
    	AbstractExitPointComponent resolution = resolutionsByKey.get(key);
        return resolution;
    }
    
    /**
     * Clears only the sequence, the same-application resolutions and the name caches. Pending
     * calls, cross-application resolutions, resolution states and both id maps are kept.
     */
    public void reset()
    {
        idSequence.set(UNSET);
        resolvedCalls.clear();
    	clearNameCaches();
    }
    
    public void clearNameCaches()
    {
        resolutionsByName.clear();
        resolutionsByKey.clear();
    }

    public Map<ExitCallInfo, AbstractExitPointComponent> getCachedResolutions()
    {
        return CollectionUtils2.copyOf(cachedResolutions);
    }
    
    public Map<ExitCallInfo, AbstractExitPointComponent> getResolvedCalls()
    {
        return CollectionUtils2.copyOf(resolvedCalls);
    }
    
    public Collection<ExitCallInfo> getPendingCalls()
    {
        // Only the pending calls themselves are returned; their placeholder values carry nothing.
        return pendingCalls.keyList();
    }

    /*
     * Scans through the resolved collections and removes resolutions
     * where the mentioned ids appear as results, so that the exit calls
     * can be resolved again.
     */
    public void removeResolutionsFor(Set<Long> componentIds)
    {
    	boolean clear = false;
        for (JavaSpecificIterator i = resolvedCalls.keyIterator(); i.hasNext();) {
        	ExitCallInfo info = (ExitCallInfo) i.next();
        	AbstractExitPointComponent record = resolvedCalls.get(info);
            if (record != null) {
            	Long componentId = record.getComponent().getId();
            	if (componentIds.contains(componentId)) {
            		resolvedCalls.remove(info);
            		clear = true;
            		LOG.info(strings[4] + info);
            	}
            }
            if (AgentFlags.This) break;
        }
        for (Iterator<ExitCallInfo> i = cachedResolutions.keySet().iterator(); i.hasNext();) {
        	ExitCallInfo info = i.next();
        	AbstractExitPointComponent record = cachedResolutions.get(info);
            if (record != null) {
            	Long componentId = record.getComponent().getId();
            	if (componentIds.contains(componentId)) {
            		cachedResolutions.remove(info);
            		clear = true;
            		LOG.info(strings[5] + info);
            	}
            }
            if (AgentFlags.This) break;
        }
        if (clear) {
        	clearNameCaches();
        }
    }

    public String getExitPointName(TransactionExitPointType type, String subtype)
    {
    	// When naming is disabled, the naming-disabled hook runs and the default name is returned
    	// without touching any map.
    	if (!agentContext.isExitPointNamingEnabled()) {
    	    ExitCallSupport.onNamingDisabled();
    		return DEFAULT_VALUE;
    	}
        String destination = nameResolver.resolveBackendName(type, subtype);
        // Lookup order: the key cache first, then the store's synthesized info, then the
        // same-application resolutions.
        String key = strings[29] + destination;
        AbstractExitPointComponent resolution;
    	resolution = this.getResolutionByKey(key);
        String name = null;
    	if (resolution == null) {
    		ExitCallInfo info = exitCallStore.get(type, subtype);
    		// The synthesized info has one identifying property named after the key and uses the
    		// key as its display name. It is stored so that later calls reuse the same info.
    		if (info == null) {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put(key, strings[30]);
        		info = new ExitCallInfo(type, params);
        		info.setExitPointSubtype(subtype);
        		info.setDisplayName(key);
    			exitCallStore.put(type, subtype, info);
    		}
    		resolution = this.getResolvedCall(info);
    		// While unresolved, the info is registered as pending and the default name is
    		// returned. Once a resolution exists, it is cached under the key, so later calls skip
    		// the store.
    		if (resolution == null) {
    			// Make sure its on the map so that it can be resolved.
    			addPendingCall(info);
                if (AgentFlags.This) {
                    this.putResolutionByKey(key, resolution);
                    name = resolution.getName();
                }
    		}
    		else {
    			this.putResolutionByKey(key, resolution);
    			name = resolution.getName();
    		}
    	}
    	else {
    		name = resolution.getName();
    	}
    	if (name == null) {
    		name = DEFAULT_VALUE;
    	}
    	return name;
    }
    
    /**
     * Registers a listener over the pending calls with the agent
     * context.
     */
    protected void registerPendingListener()
    {
        // Called from the constructor after pendingCalls has been assigned.
        if (agentContext != null) {
        	agentContext.registerObserver(new PendingCallListener(pendingCalls));
        }
    }
    
    public void restoreState(final ResolutionSnapshot snapshot)
    {
    	if (LOG.isDebugEnabled()) {
    		LOG.debug(strings[0]
                            + snapshot + EMPTY);
    	}
        ResolutionSnapshotData data = snapshot.getSnapshotData();
        if (data != null) {
        	// Both maps are rebuilt from the snapshot data rather than cleared, which drops every
        	// cross-application resolution and state not in the snapshot.
        	this.cachedResolutions = new ActiveRequestMap<ExitCallInfo, AbstractExitPointComponent>(data.getCachedResolutions());
        	this.resolutionStates = new ActiveRequestMap<ComponentDescriptor, ResolutionState>(data.getResolutionStates());
        	// Name caches can point at resolutions that have just been replaced, so they are
        	// emptied.
        	this.resolutionsByName.clear();
        	this.resolutionsByKey.clear();
        	for (Iterator<ExitCallInfo> i = data.getRemovedCalls().iterator(); i.hasNext();) {
        		this.resolvedCalls.remove(i.next());
                if (AgentFlags.This) break;
        	}
        	// A complete snapshot replaces the ignored ids outright; moveToIgnored also removes
        	// each of them from the unresolved ids.
        	if (data.isComplete()) {
        		this.ignoredIds.clear();
        		for (Iterator<Long> i = data.getIgnoredIds().iterator(); i.hasNext();) {
        			this.moveToIgnored(i.next());
                    if (AgentFlags.This) break;
        		}
        	}
        	else {
        		// Ignored ids missing from the snapshot are marked
        		// unresolved again.
        		for (JavaSpecificIterator i = ignoredIds.keyIterator(); i.hasNext();) {
        			Long id = (Long) i.next();
        			Collection<Long> controllerIds = data.getIgnoredIds(); 
        			if (!controllerIds.contains(id)) {
        				// These ids stay ignored as well, because addUnresolvedId neither checks
        				// nor removes entries in ignoredIds.
        				this.addUnresolvedId(id);
        			}
                    if (AgentFlags.This) break;
        		}
        	}
        }
		// Runs last, so it works on the maps just rebuilt from the snapshot and also clears the
		// name caches again when it removes anything.
		this.removeResolutionsFor(snapshot.getIds());
    }

	/**
	 * Builds DEFAULT_VALUE, then the message table in index order, then the logger; code elsewhere
	 * refers to the table entries by these positions.
	 */
	static
	{
		String[] strings0 = new String[31];
		DEFAULT_VALUE = decode(toXoredChars(EMPTY));
		int i0 = 0;
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings0[i0++] = decode(toXoredChars(""));
		strings = strings0;
		LOG = Logger.getLogger(decode(toXoredChars("")));
	}

    /**
     * Only a one-character input has its character XORed with 0x42; longer or empty input is
     * returned unchanged as a char array.
     */
    private static char[] toXoredChars(String encoded)
    {
        char[] value = encoded.toCharArray();
        if (value.length == 1) {
        	value[0] ^= 0x42;
        }
        return value;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, so the
     * key pattern repeats every five characters. The result is interned, so equal strings share
     * one instance.
     */
    private static String decode(char[] value)
    {
    	char[] s = value;
        for (int i = 0, l = value.length; i < l; i++) {
        	s[i] ^= i % 5 == 0 ? 51 : i % 5 == 1 ? 97 : i % 5 == 2 ? 123 : i % 5 == 3 ? 12 : 66;
        }
        String intern = (new String(s));
        return intern.intern();
    }
}
