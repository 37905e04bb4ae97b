package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>Periodic cache cleaner for the transaction discovery service.
 * 
 * <p>Entries and activities that stay in the caches longer than their timeout
 * are deemed timed out; they are reported to the {@link TransactionTracker}
 * and a warning is logged.
 *
 */
public class TransactionCacheCleaner implements ResourceJanitor {
	private static final Logger LOG;
	private final TransactionTracker eventSink;
	private final IConfigManager configManager;
	// entries that have not been cleaned up yet
	private final ActiveRequestMap<TransactionKey, EntryRecord> entryMap = new ActiveRequestMap<TransactionKey, EntryRecord>();
	// activities watched for timeouts
    private final ActiveRequestMap<TransactionContext5, ComponentDescriptor> activityMap;

    private static final int DEFAULT_CLEANUP_SECONDS = 60;
    private static final int DEFAULT_SWEEP_SECONDS = 60;
	public static final String ACTIVITY_TIMEOUT_PROPERTY;
	public static final String ENTRY_TIMEOUT_PROPERTY;
    public static final int DEFAULT_ENTRY_TIMEOUT_SECONDS = 30;
    public static final int MAX_ENTRY_TIMEOUT_SECONDS = 300;

	private Counter entryTimeout;
	private Counter activityTimeout;
	private static final String[] strings;
	
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2f;
		}
		return chars;
	}
	private static final int[] mask = new int[] { 89, 79, 83, 44, 47 };
	static {
		ACTIVITY_TIMEOUT_PROPERTY = decodeString(decodeChars(""));
		ENTRY_TIMEOUT_PROPERTY = decodeString(decodeChars(""));
		strings = new String[] {decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars(""))
								};
		LOG = Logger.getLogger(decodeString(decodeChars("")));
	}
	public TransactionCacheCleaner(TransactionTracker eventSink, IConfigManager configManager, 
			EnvironmentInfo envInfo, int entryTimeout, int activityTimeout) {
		this(eventSink, configManager, envInfo, entryTimeout, activityTimeout, TransactionMonitorService3.getTransactionMonitor());
	}

	public TransactionCacheCleaner(TransactionTracker eventSink, IConfigManager configManager, 
			EnvironmentInfo envInfo, int entryTimeout, int activityTimeout, TransactionMonitor agentEnv) {
		super();
		this.eventSink = eventSink;
		this.configManager = configManager;
		this.entryTimeout = new SimpleCounter(entryTimeout);
		this.activityTimeout = new SimpleCounter(activityTimeout);
		this.configManager.registerConfigPropertyChangeListener(strings[3], new String[] {ENTRY_TIMEOUT_PROPERTY, ACTIVITY_TIMEOUT_PROPERTY}, this);
		envInfo.schedule(this, DEFAULT_CLEANUP_SECONDS, DEFAULT_SWEEP_SECONDS, AgentTimeUnit.SECONDS);
    	activityMap = new BoundedCacheMap( 10000, strings[3],  strings[2],agentEnv);
	}
	
    public void clearCaches() {
        entryMap.clear();
        activityMap.clear();
	}
    
    /**
     * <p>Checks if there are any aging entries or activities. These are
     * deemed timed out and reported to the event sink.
      */
	public void run() {
		final boolean cleanupAll = AgentFlags.flowMode != 0;
		// if the agent is disabled, do nothing
		if (!configManager.getIConfigChannel().isInitializedAndAgentEnabled()) {
			return;
		}
		try {
			long currentTime = Clock.now();
	        
			// process timed out activities
			if (activityMap.size() > 0){
				JavaSpecificIterator iter = activityMap.keyIterator(); 
		        do {
		        	if (!iter.hasNext()) {
		        		break;
		        	}
		        	TransactionContext5 activity = (TransactionContext5) iter.next();
		        	ComponentDescriptor holder = activityMap.get(activity);
		        	if(holder != null){
		        		long activityAge = currentTime - holder.getId();
		        		if (activityAge > activityTimeout.get() * 1000) {
		                	// yes, it timed out. 
		        			eventSink.finishTransaction(activity);
		                	LOG.warn(strings[5] + activity.getDescription());
		                }
		        	}
		        } while (!cleanupAll);
			}
			// now for entries
			// process timed out entries.
			if (entryMap.size() > 0) {
				JavaSpecificIterator iter = entryMap.keyIterator();
				do {
					if (!iter.hasNext()) {
						break;
					}
					TransactionKey key = (TransactionKey) iter.next();
					EntryRecord value = entryMap.get(key);
					if (value != null) {
						long entryAge = currentTime - value.timestamp;
							if (entryAge > entryTimeout.get() * 1000) {
							
							if (value.started) {
								eventSink.endTransactionWithToken(key, value.context, value.requestContext);
								if (cleanupAll) {
									eventSink.endTransactionFull(key, value.context, null, null, value.requestContext);
								}
							} else {
								eventSink.endTransactionFull(key, value.context, null, null, value.requestContext);
							}
							LOG.warn(strings[4] + value);
						}
					}
				} while (!cleanupAll);
			}
		} catch (Throwable e) {
			LOG.error(strings[6], e);
		}
	}

	/** Activities (asynchronous transactions) watched for timeouts. */
	public int getActiveCount() {
		return activityMap.size();
	}

	/** Transactions begun and not ended yet. */
	public int getPendingCount() {
		return entryMap.size();
	}

	public int getEntryTimeout() {
		return entryTimeout.get();
	}
	public int getActivityTimeout() {
		return activityTimeout.get();
	}
	/**
	 * Listens for changes to the entry/activity timeout, and resets them.
	 */
	public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
		LOG.info(strings[1] + propertyName + strings[0] + newValue);
		final int value = StringUtils.parseInt(newValue);
		if (value < 0) {
			return;
		}
		if (propertyName.equals(ENTRY_TIMEOUT_PROPERTY)) {
			entryTimeout.set(value);
			if (AgentFlags.flowMode == 0) {
				return;
			}
		}

		if (propertyName.equals(ACTIVITY_TIMEOUT_PROPERTY)) {
			activityTimeout.set(value);
		}
	}

	public void onIdle() {
	}
	/**
	 * Notify the cache cleaner to keep an eye on an entry call future.
	 * @param exitCallContext the call future
	 * @param isSynchronous if the entry call future is an synchronous call, else an activity
	 */
	void putEntry(ExitCallContext2 exitCallContext, boolean transmitted, boolean isSynchronous) {
		entryMap.put(exitCallContext, new EntryRecord(this, exitCallContext, transmitted, isSynchronous, Clock.now(), TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry()));
	}
	void removeEntry(TransactionKey matchKey) {
		entryMap.remove(matchKey);
	}
	void renameEntry(final String originalName, final String newName) {
		TransactionHandle originalKey = new TransactionHandle(originalName, false);
		EntryRecord originalValue = entryMap.remove(originalKey);
		if (originalValue != null) {
			originalKey.setName(newName, false);
			entryMap.put(originalKey, originalValue);
		}
	}
	/**
	 * Notify the cache that something is happening on this thread. If it is not removed
	 * within the activity timeout, it is deemed timed out.
	 * @param activity the activity that is started
	 */
	void addActivity(TransactionContext5 activity){
		activityMap.put(activity, new ComponentDescriptor(Clock.now()));
	}
	
	/**
	 * Notify the cache that something has ended on this thread. We can now stop monitoring
	 * this thread.
	 * @param activity the activity that is ended.
	 */
    void removeActivity(TransactionContext5 activity){ 
        activityMap.remove(activity);
    }
}
