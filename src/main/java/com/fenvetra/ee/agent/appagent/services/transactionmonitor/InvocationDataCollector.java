/*
 * Collects data gathered from method invocations: string values per key, kept in insertion order,
 * and numeric counts per key. Both are bounded by limits that the public constructor reads from
 * the transaction monitor. gatherPojoData checks an invocation against a POJO method definition,
 * then feeds each method config's extracted value through gatherMethodData into addValue, and
 * stops once a value is refused. getSnapshot flattens both maps into one unmodifiable string map
 * and caches it. Refused keys and overfull lists are remembered in flags and marked in the
 * snapshot. The maps are created lazily on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CallCounter;
import com.fenvetra.ee.agent.util.reflect.ReflectionResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvocationDataCollector {

    protected static final Logger logger;
    /**
     * Set when a new value key is refused because maxKeys keys already exist; getSnapshot then
     * adds a marker entry.
     */
    private boolean keyLimitReached;
    private boolean counterLimitReached;
    /**
     * Shared by all value lists, so only the first list to reach maxValuesPerKey gets the overflow
     * marker appended.
     */
    private boolean listLimitWarned;
    /**
     * Shared by all counters, so only the first counter to reach maxValuesPerKey gets the -123
     * marker.
     */
    private boolean counterLimitWarned;
    /**
     * Insertion-ordered when created by addValue or recordInvocation; null means nothing has been
     * recorded yet.
     */
    private Map<String, ArrayList<Object>> collectedValues;
    private Map<String, CallCounter> counters;
    /**
     * Set by the first getSnapshot call and never reset in this class, so values added afterwards
     * do not appear in later snapshots.
     */
    private Map<String, String> snapshotCache;
    private int maxKeys;
    private int maxValuesPerKey;
    /**
     * Read from getMaxDataLengthPerGatherer and passed as the limit argument to join and format
     * when the snapshot is built.
     */
    private int maxDepth;
    /**
     * Built with the private constructor, so its three limits stay zero. isCollectionFull always
     * reports false for it, and both getOrCreate methods return null for any key, so addValue and
     * addCount store no value on it.
     */
    public static InvocationDataCollector defaultInstance;

    static {
        InvocationDataCollector.defaultInstance = new InvocationDataCollector(CollectionUtils2.newMap(), CollectionUtils2.newMap());
        logger = Logger.getLogger(decodeXorChars(toXorChars("")));
    }

    /**
     * All three limits are copied once from the transaction monitor, so later changes to its
     * settings do not reach this instance.
     */
    public InvocationDataCollector() {
        this.collectedValues = null;
        this.counters = null;
        this.snapshotCache = null;
        this.maxKeys = TransactionMonitorService3.getTransactionMonitor().getMaxDataGatherer();
        this.maxValuesPerKey = TransactionMonitorService3.getTransactionMonitor().getMaxDataPointsPerGatherer();
        this.maxDepth = TransactionMonitorService3.getTransactionMonitor().getMaxDataLengthPerGatherer();
    }

    /**
     * Adopts the given maps directly and leaves the three int limits at their default of zero.
     */
    private InvocationDataCollector(final Map<String, ArrayList<Object>> collectedValues, final Map<String, CallCounter> counters) {
        this.collectedValues = null;
        this.counters = null;
        this.snapshotCache = null;
        this.collectedValues = collectedValues;
        this.counters = counters;
    }

    /**
     * True once the value map reaches maxKeys keys; counters are not considered.
     */
    public boolean isCollectionFull() {
        return this != InvocationDataCollector.defaultInstance && this.collectedValues != null && this.collectedValues.size() >= this.maxKeys;
    }

    /**
     * Returns false when the key is new and maxKeys keys exist, or when the key's list is full;
     * gatherPojoData stops on false.
     */
    public boolean addValue(final String key, final Object value) {
        if (this.collectedValues == null) {
            this.collectedValues = new LinkedHashMap<String, ArrayList<Object>>();
        }
        final ArrayList<Object> obj = this.getOrCreateList(key);
        if (obj != null) {
            obj.add(value);
            return true;
        }
        return false;
    }

    /**
     * Example with maxKeys 2 and maxValuesPerKey 3: once keys a and b exist, a call for c sets
     * keyLimitReached and returns null. Keys a and b still accept values until each holds 3; the
     * next value for a then appends the limit marker once and returns null.
     */
    private ArrayList<Object> getOrCreateList(final String key) {
        ArrayList<Object> obj = this.collectedValues.get(key);
        if (obj == null) {
            if (this.collectedValues.size() >= this.maxKeys) {
                this.keyLimitReached = true;
                return null;
            }
            obj = new ArrayList<Object>(4);
            this.collectedValues.put(key, obj);
        }
        if (obj.size() >= this.maxValuesPerKey) {
            if (!this.listLimitWarned) {
                // The marker goes into the list itself, so a capped list ends one entry longer
                // than maxValuesPerKey.
                obj.add(InvocationDataCollector.obfuscatedStrings[10] + this.maxValuesPerKey + InvocationDataCollector.obfuscatedStrings[9]);
                this.listLimitWarned = true;
            }
            return null;
        }
        return obj;
    }

    public boolean addCount(final String key, final int v) {
        if (this.counters == null) {
            this.counters = new HashMap<String, CallCounter>(4);
        }
        final CallCounter obj = this.getOrCreateCounter(key);
        if (obj != null) {
            obj.add(v);
            return true;
        }
        return false;
    }

    /**
     * Applies the same key and size limits as getOrCreateList, but to counters; the limit marker
     * is the count -123 added to the counter.
     */
    private CallCounter getOrCreateCounter(final String key) {
        CallCounter obj = this.counters.get(key);
        if (obj == null) {
            if (this.counters.size() >= this.maxKeys) {
                this.counterLimitReached = true;
                return null;
            }
            obj = new CallCounter();
            this.counters.put(key, obj);
        }
        if (obj.size() >= this.maxValuesPerKey) {
            if (!this.counterLimitWarned) {
                obj.add(-123);
                this.counterLimitWarned = true;
            }
            return null;
        }
        return obj;
    }

    /**
     * Joins each key's list with maxDepth, then adds counter entries whose keys and values carry
     * prefix fragments, plus a marker entry for each limit that was hit. The result is cached and
     * unmodifiable, so every later call returns that same map.
     */
    public Map<String, String> getSnapshot() {
        // control-flow flag; normally zero
        final int flag = AgentFlags.collectorFlag;
        if (this.snapshotCache != null) {
            return this.snapshotCache;
        }
        Map<String, String> result;
        // With the flag at zero, an empty collector caches and returns an empty unmodifiable map
        // without building anything.
        if (this.isValuesEmpty() && this.isCountersEmpty()) {
            result = CollectionUtils2.newMap();
            if (flag == 0) {
                return this.snapshotCache = CollectionUtils2.unmodifiable(result);
            }
        }
        result = new HashMap<String, String>();
        if (!this.isValuesEmpty()) {
            for (final String k : this.collectedValues.keySet()) {
                result.put(k, CollectionUtils2.join(this.collectedValues.get(k), this.maxDepth));
                if (flag != 0) {
                    break;
                }
            }
            // Reported only when some values exist, so a collector that refused even its first key
            // shows no marker.
            if (this.keyLimitReached) {
                result.put(InvocationDataCollector.obfuscatedStrings[3], InvocationDataCollector.obfuscatedStrings[2]);
            }
        }
        if (!this.isCountersEmpty()) {
            for (final String k : this.counters.keySet()) {
                result.put(InvocationDataCollector.obfuscatedStrings[1] + k + "", InvocationDataCollector.obfuscatedStrings[5] + this.counters.get(k).format(this.maxDepth));
                if (flag != 0) {
                    break;
                }
            }
            if (this.counterLimitReached) {
                result.put(InvocationDataCollector.obfuscatedStrings[0], InvocationDataCollector.obfuscatedStrings[4]);
            }
        }
        return this.snapshotCache = CollectionUtils2.unmodifiable(result);
    }

    private boolean isValuesEmpty() {
        return this.collectedValues == null || this.collectedValues.size() == 0;
    }

    private boolean isCountersEmpty() {
        return this.counters == null || this.counters.size() == 0;
    }

    /**
     * Returns false only when the value map holds more than maxKeys keys; otherwise
     * InvocationRecorder.record does the work and true is returned whatever it stored. With
     * maxKeys 2 and exactly two keys stored, 2 > 2 is false, so the call still goes ahead.
     */
    public boolean recordInvocation(final Object o, final String returnFullClassName, final String returnMethodName, final Object[] args, final Throwable possibleException, final Object returnValue, final int elapsedTimeInMilliSec) {
        if (this.collectedValues == null) {
            this.collectedValues = new LinkedHashMap<String, ArrayList<Object>>();
        }
        if (this.collectedValues.size() > this.maxKeys) {
            return false;
        }
        InvocationRecorder.record(this, o, returnFullClassName, returnMethodName, args, possibleException, returnValue, elapsedTimeInMilliSec);
        return true;
    }

    /**
     * Nothing is gathered when the invocation does not match the POJO method definition. Otherwise
     * each method config is processed in array order, each with a fresh ReflectionResult.
     */
    void gatherPojoData(final POJODataGathererConfig pdgc, final Object o, final String fullClassName, final String methodName, final Object[] args, final Throwable possibleException, final Object returnValue) {
        final int flag = AgentFlags.collectorFlag;
        final POJOMethodDefinition pojoMethodDef = pdgc.getDefinition();
        final MethodInvocationDataGathererConfig[] methodConfigs = pdgc.getMethodDataGathererConfigs();
        if (!TransactionDataExtractor.matchesDefinition(pojoMethodDef, o, methodName, fullClassName, args, possibleException, returnValue)) {
            if (InvocationDataCollector.logger.isDebugEnabled()) {
                InvocationDataCollector.logger.debug(InvocationDataCollector.obfuscatedStrings[8]);
            }
            return;
        }
        // stop as soon as a value can no longer be stored
        for (final MethodInvocationDataGathererConfig methodConfig : methodConfigs) {
            final ReflectionResult outResult = new ReflectionResult();
            final boolean ret = this.gatherMethodData(pdgc, o, fullClassName, methodName, args, possibleException, returnValue, methodConfig, outResult);
            if (!ret && flag == 0) {
                break;
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * When extraction fails, the error text replaces the value, so the failure is recorded under
     * the config's name rather than dropped. The addValue result is returned to drive the loop in
     * gatherPojoData.
     */
    protected boolean gatherMethodData(final POJODataGathererConfig pdgc, final Object o, final String fullClassName, final String methodName, final Object[] args, final Throwable possibleException, final Object returnValue, final MethodInvocationDataGathererConfig methodConfig, final ReflectionResult outResult) {
        String val = TransactionDataExtractor.extractString(o, fullClassName, methodName, args, returnValue, methodConfig, outResult);
        if (!outResult.isSuccess()) {
            val = outResult.getErrorText();
        }
        if (InvocationDataCollector.logger.isDebugEnabled()) {
            InvocationDataCollector.logger.debug(InvocationDataCollector.obfuscatedStrings[7] + val + InvocationDataCollector.obfuscatedStrings[6] + methodConfig.getName());
        }
        return this.addValue(methodConfig.getName(), val);
    }

    // second stage of the string decoding: position-dependent XOR
    private static String decodeXorChars(final char[] array) {
        // XORs each char in place with one of five keys picked by index mod 5, with keys different
        // from the other class's, then interns the result.
        for (int length = array.length, i = 0; i < length; ++i) {
            int temp = 0;
            switch (i % 5) {
                case 0: {
                    temp = 31;
                    break;
                }
                case 1: {
                    temp = 34;
                    break;
                }
                case 2: {
                    temp = 93;
                    break;
                }
                case 3: {
                    temp = 28;
                    break;
                }
                default: {
                    temp = 56;
                    break;
                }
            }
            final char[] array2 = array;
            final int n = i;
            array2[n] ^= (char)temp;
        }
        return new String(array).intern();
    }

    // first stage of the string decoding
    private static char[] toXorChars(final String string) {
        // Only a one-char input gets an extra XOR on its single char before the positional pass;
        // longer inputs pass through unchanged.
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int index = 0;
            array[index] ^= '8';
        }
        return chars;
    }

    /**
     * Fragments used as log text, limit markers and snapshot key or value prefixes, referenced by
     * index and built once in the static block below.
     */
    private static final String[] obfuscatedStrings;

    static {
        obfuscatedStrings = new String[] { decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")) };
    }
}
