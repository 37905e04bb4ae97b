/*
 * Keeps two time-stamped maps of work that has started but not ended: path-keyed PendingEntry
 * records and start descriptors keyed by TrackedTransaction. Code in this package pairs addEntry
 * with removeEntry and addTransaction with removeTransaction around each piece of work. As a Task
 * scheduled in either constructor, the cache scans both maps every five seconds after a one-minute
 * delay. Anything still present whose age in milliseconds exceeds the matching timeout in seconds
 * is reported to the TransactionTimeoutHandler and logged. Both timeouts live in Counter objects
 * that servicePropertyChanged updates in place, so a configuration change applies on the next scan
 * without rescheduling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedTransaction;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * A cache for monitored transactions that have not yet finished.
 * This cache runs as a recurring task and purges entries that have taken too long to run.
 */
public class ExpiringTransactionCache implements Task, ServicePropertyListener, DiagnosticSink {

    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Seconds between scans of run(); both constructors pass it with initialDelaySeconds to
     * EnvironmentInfo.schedule.
     */
    private static final int periodSeconds = 5;
    private static final int initialDelaySeconds = 60;

    /**
     * Keys that loadConfig looks up in the map and servicePropertyChanged compares propertyName
     * with; both are also the properties registered for change callbacks.
     */
    public static final String entryTimeoutProperty = decode(prepare(""));
    public static final String transactionTimeoutProperty = decode(prepare(""));

    //300 seconds in a timeout
    public static final int defaultEntryTimeout = 300;

    /**
     * Fallback argument given to StringUtils.parseInt for the transaction timeout in loadConfig,
     * in seconds like the entry default.
     */
    public static final int defaultTransactionTimeout = 300;

    /**
     * Built as a BoundedCacheMap with capacity 10000 in both constructors; keys are the paths
     * passed to addEntry.
     */
    private final ActiveRequestMap<String, PendingEntry> entries;

    /**
     * The ComponentDescriptor holds Clock.now() from addTransaction, and run() reads it back
     * through getId() as the start time.
     */
    private final ActiveRequestMap<TrackedTransaction, ComponentDescriptor> transactionStarts;

    private final static String[] stringTable =
    {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
    };

    /**
     * Receives the expiry callbacks that run() makes for overdue transactions and entries.
     */
    private final TransactionTimeoutHandler handler;

    //Counters, as time may be altered during a run
    private final IConfigManager configManager;
    /**
     * Held as mutable counters so that servicePropertyChanged can set them while the scheduled
     * task keeps reading the same objects.
     */
    private Counter entryTimeout;
    private Counter transactionTimeout;

    /**
     * loadConfig runs before schedule, so both counters and the listener registration are in place
     * before the first scan can happen.
     */
    public ExpiringTransactionCache(TransactionTimeoutHandler handler, IConfigManager configManager, EnvironmentInfo environmentInfo, Map<String, String> configuration){
        // stringTable[0] is also the source name used when registering for property changes.
        this.entries = new BoundedCacheMap<String,PendingEntry>(10000, stringTable[0], stringTable[1]);//todo change up parameter values?
        this.transactionStarts = new ActiveRequestMap<TrackedTransaction,ComponentDescriptor>();
        this.handler = handler;
        this.configManager = configManager;
        loadConfig(configuration);
        //Frequency needs to be a configurable property as well.
        environmentInfo.schedule(this, initialDelaySeconds, periodSeconds, AgentTimeUnit.SECONDS);
    }

    /**
     * Same as the map-based constructor, but takes both timeouts directly in seconds and registers
     * the listener itself instead of going through loadConfig.
     */
    public ExpiringTransactionCache(TransactionTimeoutHandler handler, IConfigManager configManager, EnvironmentInfo environmentInfo, int entryTimeout, int transactionTimeout){
        this.entries = new BoundedCacheMap<String,PendingEntry>(10000, stringTable[0], stringTable[1]);//todo change up parameter values?
        this.transactionStarts = new ActiveRequestMap<TrackedTransaction,ComponentDescriptor>();
        this.handler = handler;
        this.configManager = configManager;
        this.entryTimeout = new SimpleCounter(entryTimeout);
        this.transactionTimeout = new SimpleCounter(transactionTimeout);
        this.configManager.registerConfigPropertyChangeListener(stringTable[0], new String[]{entryTimeoutProperty, transactionTimeoutProperty}, this);
        //Frequency needs to be a configurable property as well.
        environmentInfo.schedule(this, initialDelaySeconds, periodSeconds, AgentTimeUnit.SECONDS);
    }

    /**
     * Reads the live counter, so the value reflects any property change applied since
     * construction.
     */
    public int getEntryTimeout() {
        return entryTimeout.get();
    }

    public int getTransactionTimeout() {
        return transactionTimeout.get();
    }

    /**
     * Wraps each parsed value in a fresh SimpleCounter and only then registers for changes, since
     * servicePropertyChanged calls set on those counters.
     */
    private void loadConfig(Map<String,String> configProviderMap) {
        String entryTimeoutInput = configProviderMap.get(entryTimeoutProperty);
        int entryTimeout = StringUtils.parseInt(entryTimeoutInput, defaultEntryTimeout);
        this.entryTimeout = new SimpleCounter(entryTimeout);
        String transactionTimeoutInput = configProviderMap.get(transactionTimeoutProperty);
        int transactionTimeout = StringUtils.parseInt(transactionTimeoutInput, defaultTransactionTimeout);
        this.transactionTimeout = new SimpleCounter(transactionTimeout);
        configManager.registerConfigPropertyChangeListener(stringTable[0], new String[]{entryTimeoutProperty, transactionTimeoutProperty}, this);
    }

    /**
     * Drops every pending entry and transaction start, so nothing tracked before the call can be
     * reported as expired afterwards.
     */
    public void clear() {
        this.entries.clear();
        this.transactionStarts.clear();
    }

    public void onInit() {
    }

    /**
     * Stamps the entry with the current time; timeoutCaller later decides which handler callback
     * run() uses, while caller only affects the entry's toString.
     */
    void addEntry(String threadName, String path, boolean timeoutCaller, boolean caller){
        PendingEntry entry = new PendingEntry(this, threadName, timeoutCaller, caller, Clock.now());
        entries.put(path, entry);
    }

    /**
     * Must be called when the work on this path finishes; otherwise run() reports the entry once
     * its age passes the entry timeout.
     */
    void removeEntry(String path) {
        entries.remove(path);
    }
    
    /**
     * The ComponentDescriptor is built only to carry the start time, which run() reads back
     * through getId().
     */
    void addTransaction(TrackedTransaction context){
        ComponentDescriptor componentDescriptor = new ComponentDescriptor(Clock.now());
        transactionStarts.put(context, componentDescriptor);
    }

    void removeTransaction(TrackedTransaction context) {
        transactionStarts.remove(context);
    }

    /**
     * Does nothing until the config channel reports the agent initialized and enabled, then checks
     * transactions first and pending entries second.
     */
    public void run() {
        if(!configManager.getIConfigChannel().isInitializedAndAgentEnabled()){
            return;
        }
        try{
            // One timestamp for the whole scan, so every item is judged against the same instant.
            long now = Clock.now();
            if(transactionStarts.size() > 0){
                JavaSpecificIterator iter = transactionStarts.keyIterator();
                while(iter.hasNext()) {
                    TrackedTransaction context = (TrackedTransaction)iter.next();
                    // The null check skips a key whose value is gone by the time of the lookup,
                    // for example after a concurrent removeTransaction.
                    ComponentDescriptor componentDescriptor = transactionStarts.get(context);
                    // Strict comparison: with a timeout of 300 and a start at 1,000 ms, the
                    // transaction is expired once now exceeds 301,000 ms; at exactly 301,000 it is
                    // not.
                    if(componentDescriptor != null && (now - componentDescriptor.getId()) > (transactionTimeout.get() * 1000)){
                        handler.expireTransaction(context);
                        logger.warn(stringTable[4] + context.describe());
                    }
                }
            }
            if(entries.size() > 0){
                JavaSpecificIterator iter = entries.keyIterator();
                while(iter.hasNext()) {
                    String path = (String)iter.next();
                    PendingEntry entry = entries.get(path);
                    if(entry != null && (now - entry.startTime) > (entryTimeout.get() * 1000) ){
                        // Entries created with timeoutCaller go to expireCallerEntry, all others
                        // to expireEntry; both receive the path and the name of the thread that
                        // created the entry.
                        if(entry.timeoutCaller){
                            handler.expireCallerEntry(path, entry.threadName);
                        }else{
                            handler.expireEntry(path, entry.threadName);
                        }
                        // The entry's toString supplies the thread name, a caller marker and the
                        // start time for this warning.
                        logger.warn(stringTable[3] + entry);
                    }
                }
            }
        }catch(Throwable e){
            logger.error(stringTable[2], e);
        }
    }

    /**
     * Logs the change, then applies the parsed value only when it is zero or more; a negative
     * result leaves the old timeout in place. With a value of 0, every item older than 0 ms
     * expires on the next scan.
     */
    public void servicePropertyChanged(String sourceName, String propertyName, String propertyValue) {
        logger.info(stringTable[6] + propertyName + stringTable[5] + propertyValue);
        int newVal = StringUtils.parseInt(propertyValue);
        if(newVal >= 0) {
            // The two property checks are independent, so the name decides which counter changes
            // and any other name changes neither.
            if(propertyName.equals(entryTimeoutProperty)){
                entryTimeout.set(newVal);
            }
            if(propertyName.equals(transactionTimeoutProperty)){
                transactionTimeout.set(newVal);
            }
        }
    }

    // Decodes the masked string constants of this class.
    private static char[] prepare(String value) {
        // A value of exactly one character has that character XORed with 0x69 before it is passed
        // on; longer values are returned unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, then interns the
     * result so that equal constants share a single String instance.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The keys cycle every five characters: indexes 0, 5 and 10 take the first key, while
            // indexes 4 and 9 take the default.
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /** An entry waiting in the cache: the thread that made it, whether a caller made it, since when. */
    static final class PendingEntry {

        final String threadName;
        final boolean timeoutCaller;
        final boolean caller;
        /**
         * Taken from Clock.now() in addEntry and compared in milliseconds against the entry
         * timeout in run().
         */
        final long startTime;

        PendingEntry(ExpiringTransactionCache cache, String threadName, boolean timeoutCaller, boolean caller,
                     long startTime) {
            this.threadName = threadName;
            this.timeoutCaller = timeoutCaller;
            this.caller = caller;
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            // For thread "worker-1", a caller entry started at 5000 prints "worker-1 (caller)
            // since 5000" in run()'s expiry warning.
            return threadName + (caller ? " (caller)" : "") + " since " + startTime;
        }
    }
}
