/*
 * Works out the application, tier and node names for the agent. Name hints arrive through the
 * setters, and the first non-null value of each is kept. applyDefaults copies the hints into the
 * resolved fields, substitutes fallbacks and flags a tier or node that fell back, so it must run
 * before start(), which reads nodeFallback. Only when the node fell back does start() schedule
 * discovery and bind the interceptors. Repeated calls to tryResolve then build a node name from
 * the main class or detected server type, the short host name and the lowest number passed to
 * await, notify the listener and unbind.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.resolver.NameResolver;
import com.fenvetra.ee.agent.resolver.NameResolverListener;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Collaborates to figure out the name of a node
 */
public class AgentIdentity implements NameResolver {
    /**
     * Five minutes, or 300000 ms, after start(); once passed, tryResolve sets forced, so
     * buildIdentity returns a name even without a host name or a registered number.
     */
    private static final long refreshWindowMillis = 5 * 60 * 1000;  // ==> time to enforce full discovery, in milliseconds
    /**
     * Two minutes, or 120000 ms; passed to StringUtils.parseLong as the default for checkDelay.
     */
    private static final long timeoutMillis = 2 * 60 * 1000; // ==> default delay before the first check, in milliseconds
    private static final String lookupKey; // ==> lookup key for time-out overrides (a config property name)
    /**
     * Filled by the static block: entries 0 and 1 are hint values treated as absent, 2 and 3 are
     * the tier and app fallbacks, and 4 to 9 feed the logger and its messages.
     */
    private static final String[] strings;

    /* Configurable */
    private final long checkDelay;

    // Name hints
    private String primaryName;   // ==> application name
    private String secondaryName; // ==> tier name
    private String tertiaryName;  // ==> default node name

    // Resolved data
    private volatile String resolvedApp;
    private volatile String resolvedTier;
    private volatile String resolvedNode;
    private volatile String hostName;

    // Bookkeeping to trigger name re-evaluations as time passes
    private volatile Logger logger;
    /**
     * These flags and times are volatile because tryResolve reads resolved and started before
     * taking the lock.
     */
    private volatile boolean nodeFallback;
    private volatile boolean tierFallback;
    private volatile boolean resolved;
    private volatile long forceDeadline;  // ==> force decisions after this timestamp (epoch millis)
    private volatile long nextCheck;   // ==> time of the next check (epoch millis)
    private volatile boolean forced;   // ==> whether the identity algorithm should proceed no matter what
    private volatile boolean started;  // ==> whether the feature is running; switched to true by the call to start()

    private String mainClassName;


    private volatile NameResolverListener listener;

    /**
     * Integer.MAX_VALUE means no number is registered yet; await only lowers it, and buildIdentity
     * appends it only when it is below that value.
     */
    private Counter counter = new SimpleCounter(Integer.MAX_VALUE);
    /**
     * Maps caller keys to the thread number given to register, for later use by await.
     */
    private BoundedCache<Object, WaitEntry> pending = new BoundedCache<Object, WaitEntry>();

    /**
     * Non-null from start() until stopMonitor runs after a successful resolution.
     */
    private InterceptorBinder interceptorBinding;

    static {
        // Ten entries, indexed by every later strings[...] use in this class.
        String[] values = new String[10];
        lookupKey = decodeString("");
        values[0] = decodeString("");
        values[1] = decodeString("");
        values[2] = decodeString("");
        values[3] = decodeString("");
        values[4] = decodeString("");
        values[5] = decodeString("");
        values[6] = decodeString("");
        values[7] = decodeString("");
        values[8] = decodeString("");
        values[9] = decodeString("");
        strings = values;
    }

    /**
     * Default constructor: simple initialization of class properties.
     */
    public AgentIdentity() {
        // With the property absent, the delay stays at 120000.
        checkDelay = adjustDelay(timeoutMillis);
    }

    private static long adjustDelay(long value) {
        return StringUtils.parseLong(ConfigProperties.getProperty(lookupKey), value);
    }

    /**
     * Returns the resolved application name.
     *
     * @return the resolved application name.
     */
    public String getResolvedApp() {
        return resolvedApp;
    }

    /**
     * Returns the resolved tier name.
     *
     * @return the resolved tier name.
     */
    public String getResolvedTier() {
        return resolvedTier;
    }

    /**
     * Returns the resolved node name.
     *
     * @return the resolved node name.
     */
    public String getResolvedNode() {
        return resolvedNode;
    }

    // ******************* APP NAME ***********************************

    public synchronized void setPrimaryName(String name) {
        // First non-null value wins and later calls are ignored; a null argument leaves the slot
        // open for a later call.
        if (primaryName == null) {
            primaryName = name;
        }
    }

    // ******************* TIER NAME ***********************************

    public synchronized void setSecondaryName(String name) {
        if (secondaryName == null) {
            secondaryName = name;
        }
    }

    // ******************* NODE NAME ***********************************

    public synchronized void setTertiaryName(String name) {
        if (tertiaryName == null) {
            tertiaryName = name;
        }
    }

    // ******************* RESOLUTION ***********************************

    public void applyDefaults() {
        boolean flag = AgentFlags.active;
        // If populated, copy the hints over
        resolvedApp = primaryName;
        resolvedTier = secondaryName;
        resolvedNode = tertiaryName;
        // Unlike tier and node, a substituted app name sets no fallback flag.
        if (StringUtils.isEmpty(resolvedApp) || resolvedApp.equals(strings[1]) || resolvedApp.equals(strings[0])) {
            resolvedApp = strings[3];
        }
        if (StringUtils.isEmpty(resolvedTier)) {
            // tierFallback records the substitution for isFallbackTier.
            resolvedTier = strings[2];
            tierFallback = true;
        }
        else if (resolvedTier.equals(strings[1]) || resolvedTier.equals(strings[0])) {
            resolvedTier = strings[2];
            tierFallback = true;
        }
        // The node hint is never replaced here, only flagged; tryResolve overwrites resolvedNode
        // once discovery succeeds.
        if (StringUtils.isEmpty(resolvedNode)) {
            nodeFallback = true;
        }
        else if (resolvedNode.equals(strings[1]) || resolvedNode.equals(strings[0])) {
            nodeFallback = true;
        }
        if (flag) {
            // Flips the shared toggle once per call whenever the flag was active at entry.
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    public boolean isNodeFallback() {
        return nodeFallback;
    }

    public boolean tryResolve() {
        // Before start() or after success, returns without locking; otherwise each call fills in
        // missing data and attempts a build no earlier than nextCheck.
        if (!resolved && started) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                // Looked up only while the context is enabled; a null result is retried on the
                // next call.
                if (mainClassName == null && AgentContext.getInstance().isEnabled()) {
                    mainClassName = findMainClassName();
                }
                if (hostName == null) {
                    try {
                        // Looked up once; on failure strings[0] is stored, so the lookup is not
                        // repeated.
                        hostName = InetAddress.getLocalHost().getHostName();
                        if (logger != null) {
                            logger.info(strings[7] + hostName);
                        }
                    }
                    catch (UnknownHostException uhe) {
                        if (logger != null) {
                            logger.error(String.format(strings[5], uhe), uhe);
                        }
                        hostName = strings[0];
                    }
                }
                if (now >= nextCheck) {
                    // After forceDeadline passes, forced stays true for every later attempt.
                    if (now > forceDeadline) {
                        forced = true;
                    }
                    // A null result means too little data yet, and a later call tries again.
                    resolvedNode = buildIdentity();
                    if (resolvedNode != null) {
                        if (logger != null) {
                            logger.info(strings[6] + resolvedNode);
                        }
                        resolved = true;
                        if (listener != null) {
                            listener.nodeNameResolved(resolvedNode);
                        }
                    }
                }
            }
            // Unbinding happens outside the lock, after resolved is set.
            if (resolved) {
                stopMonitor();
            }
        }
        return resolved;
    }

    /**
     * Clears the binder after unbinding, so a second call does nothing.
     */
    private void stopMonitor() {
        if (interceptorBinding != null) {
            interceptorBinding.unbind();
        }
        interceptorBinding = null;
    }

    private String buildIdentity() {
        String result = null;
        // Read once so that the check and the appended number use the same value.
        int localCounter = counter.get();
        // Unforced, both a host name and a registered number (counter below Integer.MAX_VALUE) are
        // needed; forced, the name is built from whatever is present.
        if (forced || hostName != null && localCounter < Integer.MAX_VALUE) {
            StringBuilder nameBuilder = new StringBuilder();
            // Best-known name of the main class
            if (mainClassName != null) {
                nameBuilder.append(resolveServerName(mainClassName));
                // Also append the detector-based server type when the flag is set
                if (AgentFlags.active) {
                    nameBuilder.append(probeServerType());
                }
            }
            else {
                // No main class known: use the detector-based server type
                nameBuilder.append(probeServerType());
            }
            if (hostName != null) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("");
                }
                // Keeps the first label and stores it back: "alpha.beta" becomes "alpha"; offset
                // must be above 0, so a leading dot leaves the name whole.
                int offset = hostName.indexOf('.');
                if (offset > 0) {
                    hostName = hostName.substring(0, offset);
                }
                nameBuilder.append(hostName);
            }
            // For example, a counter of 3 appends "3".
            if (localCounter < Integer.MAX_VALUE) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("");
                }
                nameBuilder.append(Integer.toString(localCounter));
            }
            result = nameBuilder.toString();
        }
        return result;
    }

    /**
     * Takes the bottom-most frame of the main thread's stack, the class whose method started that
     * thread; null when the main thread is unknown or has fewer than two frames.
     */
    private String findMainClassName() {
        String result = null;
        Thread mainThread = AgentEntryPoint.getMainThread();
        if (mainThread != null) {
            StackTraceElement[] trace = ThreadUtils.getStackTrace(mainThread);
            if (trace.length >= 2) {
                result = trace[trace.length - 1].getClassName();
                if (logger != null) {
                    logger.info(strings[9] + result);
                }
            }
        }
        return result;
    }

    public void setListener(NameResolverListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The logger is assigned on every call, even when discovery is not started.
        logger = Logger.getLogger(strings[8]);
        // Discovery only runs when no usable node name was given
        if (nodeFallback) {
            synchronized (this) {
                started = true;
                long now = System.currentTimeMillis();
                // With the defaults, a start at time t checks first at t+120000 and forces at
                // t+300000.
                nextCheck = now + checkDelay;
                forceDeadline = now + refreshWindowMillis;
            }
            interceptorBinding = new InterceptorBinder();
            interceptorBinding.bind();
        }
    }

    /**
     * Non-positive thread numbers are not recorded, so await ignores those keys.
     */
    void register(Object key, int threadNumber) {
        if (threadNumber > 0) {
            pending.put(key, new WaitEntry(threadNumber));
        }
    }

    void await(Object key) {
        // Lowers the shared counter to this entry's number if it is smaller; the compare-and-set
        // loop retries when another thread changed the counter in between, so the counter ends at
        // the minimum awaited number. For example, MAX then 2 gives 2, and a later 5 leaves 2.
        // With AgentFlags.active the loop stops after one attempt.
        WaitEntry entry = pending.get(key);
        if (entry != null) {
            if (logger != null) {
                // Logs each entry once, however often it is awaited.
                if (!entry.logged) {
                    logger.info(strings[4] + Integer.toString(entry.number));
                    entry.logged = true;
                }
            }
            int lastNumber;
            do {
                lastNumber = counter.get();
            } while (entry.number < lastNumber && !counter.compareAndSet(lastNumber, entry.number) && !AgentFlags.active);
        }
    }

    private String resolveServerName(String className) {
        String result = className;
        // A known main class maps to its server-type name, returned directly unless the flag is
        // active.
        AppServerTypeBasedOnMainClass appType = AppServerTypeBasedOnMainClass.forMainClass(className);
        if (appType != null) {
            result = appType.getName();
            if (!AgentFlags.active) {
                return result;
            }
        }
        // Otherwise keeps the text after the last dot: "a.b.Main" gives "Main"; a trailing dot
        // leaves the string whole.
        int offset = result.lastIndexOf('.');
        if (offset >= 0 && offset < result.length() - 1) {
            result = result.substring(offset + 1);
        }
        return result;
    }

    public boolean isFallbackTier() {
        return tierFallback;
    }

    private String probeServerType() {
        String result = "";
        AppServerDetector[] detectors = AppServerDetector.detectors;
        if (detectors != null) {
            // The first detector with a match wins; with the flag active, the loop continues and
            // the last match wins; with no match the result is empty.
            for (AppServerDetector detector : detectors) {
                AppServerTypeBasedOnMainClass appType = detector.detectAppServer();
                if (appType != null) {
                    result = appType.getName();
                    if (!AgentFlags.active) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static String decodeString(String value) {
        // XORs each char with a five-value cycle chosen by position, then interns the result.
        char[] chars = value.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 68 :
                        i % 5 == 1 ? 114 :
                        i % 5 == 2 ? 48 :
                        i % 5 == 3 ? 107 :
                        17;
        }
        return new String(chars).intern();
    }

}
