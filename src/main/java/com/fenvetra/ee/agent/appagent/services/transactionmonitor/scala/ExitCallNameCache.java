package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache for exit call names used by Scala/Akka correlation.
 *
 * The cache is keyed by Object identity (IDENTITY_COMPARISONS).
 */
public class ExitCallNameCache {

    // --- Resolution state ---
    // 0=unresolved, 1=primary class found, 2=fallback class found, 100=neither found
    static final int STATE_UNRESOLVED = 0;
    static final int STATE_PRIMARY = 1;
    static final int STATE_FALLBACK = 2;
    static final int STATE_FAILED = 100;

    private static final String primaryClassName = decode(prepare(
            ""));
    private static final String fallbackClassName = decode(prepare(
            ""));

    static final Set<String> knownNames = new HashSet<>();

    static final Set<String> knownTypeNames = new HashSet<>();

    static {
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));
        knownNames.add(decode(prepare(
                "")));


        knownTypeNames.add(decode(prepare("")));
        knownTypeNames.add(decode(prepare("")));
    }

    private static BoundedCache<Object, String> identityCache = new CacheBuilder()
            .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
            .withMaxSize(2000)
            .withGroup(decode(prepare("")))
            .withName(decode(prepare("")))
            .build();

    // Per-thread class resolution state and per-thread storage for stashed names
    private static final ThreadLocal<Integer> threadState = new ResolutionStateThreadLocal();
    static final Object stashedNameKey = new Object();
    static final Object stashedStringKey = new Object();
    private static final ThreadLocal<Map<Object, String>> threadStash =
            new NameStashThreadLocal();

    private static Logger log = Logger.getLogger(decode(prepare("")));

    // --- Detection ---

    /**
     * Resolve which of the two classes can be loaded and remember the result
     * for the current thread.
     *
     * @param loader the classloader to use for class resolution
     * @return STATE_PRIMARY if the primary class is found, STATE_FALLBACK if the
     *         fallback class is found, or STATE_FAILED if neither is available.
     */
    static int resolveState(ClassLoader loader) {
        int resolvedState = threadState.get();
        if (resolvedState == STATE_UNRESOLVED) {
            try {
                Class.forName(primaryClassName, true, loader);
                resolvedState = STATE_PRIMARY;
                threadState.set(resolvedState);
                log.debug(decodedStrings[1]);
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName(fallbackClassName, true, loader);
                    resolvedState = STATE_FALLBACK;
                    threadState.set(resolvedState);
                    log.debug(decodedStrings[0]);
                } catch (ClassNotFoundException e2) {
                    resolvedState = STATE_FAILED;
                    threadState.set(resolvedState);
                    log.debug(decodedStrings[3]);
                } catch (Exception e2) {
                    resolvedState = STATE_FAILED;
                    threadState.set(resolvedState);
                    log.error(decodedStrings[2] + e2);
                    log.debug(e2);
                }
            } catch (Exception e) {
                resolvedState = STATE_FAILED;
                threadState.set(resolvedState);
                log.error(decodedStrings[2] + e);
                log.debug(e);
            }
        }
        return resolvedState;
    }

    // --- Population: compute exit call name + cache it ---

    /**
     * Compute the exit call name from the given transaction context and cache
     * it under the given object.
     */
    static void cacheExitCallName(Object asyncContext, TransactionContext5 txCtx) {
        String name = computeExitCallName(txCtx);
        if (name != null) {
            identityCache.put(asyncContext, name);
        }
    }

    /**
     * Cache a pre-computed exit call name string under the given object.
     */
    static void cacheName(Object asyncContext, String name) {
        if (name != null) {
            identityCache.put(asyncContext, name);
        }
    }

    // --- Thread-local stashing ---

    /**
     * Remove the cached name for this object and stash it in thread-local storage.
     */
    static void stashCachedName(Object asyncContext) {
        String name = identityCache.remove(asyncContext);
        threadStash.get().put(stashedNameKey, name);
    }

    /**
     * Read the cached name for an object without removing it.
     */
    static String getCachedName(Object asyncContext) {
        return identityCache.get(asyncContext);
    }

    /**
     * Pop the stashed name from thread-local storage.
     */
    static String popStashedName() {
        return threadStash.get().remove(stashedNameKey);
    }

    /**
     * Stash a pre-computed name string in thread-local storage.
     */
    static void stashString(String name) {
        threadStash.get().put(stashedStringKey, name);
    }

    /**
     * Pop the stashed string name from thread-local storage.
     */
    static String popStashedString() {
        return threadStash.get().remove(stashedStringKey);
    }

    // --- Exit call name computation ---

    /**
     * Build the exit call name string from the given transaction context,
     * logging each failed check at debug level.
     */
    static String computeExitCallName(TransactionContext5 txCtx) {
        boolean flag = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        boolean debug = log.isDebugEnabled();

        if (txCtx == null) {
            if (!debug) return null;
            log.debug(decodedStrings[9]);
            if (!flag) return null;
        }

        BusinessTransaction2 bt = txCtx.getBusinessTransaction();
        if (bt == null) {
            if (!debug) return null;
            log.debug(decodedStrings[11]);
            if (!flag) return null;
        }

        if (!bt.isActive()) {
            if (!debug) return null;
            log.debug(decodedStrings[8] + bt.getId() + decodedStrings[10] + bt.isActive());
            if (!flag) return null;
        }

        TransactionRecord record = txCtx.getRecord();
        if (record == null) {
            if (!debug) return null;
            log.debug(decodedStrings[5] + txCtx);
            if (!flag) return null;
        }

        String name = record.getName2();
        if (name == null) {
            if (!debug) return null;
            log.debug(decodedStrings[6] + txCtx + decodedStrings[7] + record);
            if (!flag) return null;
        }

        if (debug) log.debug(decodedStrings[12] + record + decodedStrings[4] + name);

        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet.buildHeader(txCtx, record);
    }

    // ---------------------------------------------------------------------------
    // XOR encoded string constants
    // ---------------------------------------------------------------------------
    private static final String[] decodedStrings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
    };

    // First step of decoding a string constant: single characters get an extra XOR
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Second step of decoding a string constant: XOR with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
