/*
 * The constructor resets SafetyConfig to its defaults, registers it with the config manager and
 * hands itself to SafetyGuard, and only then becomes the static instance that the static methods
 * read. Each distinct site-and-report key gets the next free short code, an index into a parallel
 * list of counters. The static lookups treat a missing instance or a negative code as a count of
 * zero.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRegistry;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.LazyHolder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules for the agent's own errors. Each error the agent's error handler sees is registered under a code (the
 * failing call's site and the report); the rules say whether it may still be logged (SafetyConfig's rule limit) and
 * whether its count stays within the suppression limit (beyond it the handler raises the thread's flag and
 * SafetyGuard reports the failing call). The error service's queue makes it: that joins SafetyConfig to the service
 * properties and SafetyGuard to these rules.
 */
public class ErrorRules {

    private static final Logger logger = Logger.getLogger(ErrorRules.class);

    /** Code of a report that could not be registered: no rule applies to it. */
    public static final short UNREGISTERED = -1;

    /**
     * Codes are shorts, so at most 32767 of them, 0 to 32766, are handed out.
     */
    private static final int MAX_CODES = Short.MAX_VALUE;

    /**
     * volatile, so static callers on any thread see the instance once the constructor publishes
     * it, and see it cleared after stop.
     */
    private static volatile ErrorRules instance;

    private final ErrorRegistry registry;
    /**
     * codes maps each key to its index in counts; both change together under this object's lock,
     * which count, reset and countOf all take.
     */
    private final Map<String, Short> codes = new HashMap<String, Short>();
    private final List<AtomicInteger> counts = new ArrayList<AtomicInteger>();

    public ErrorRules(IConfigManager configManager, ErrorRegistry registry, EnvironmentInfo environmentInfo) {
        this.registry = registry;
        SafetyConfig config = SafetyConfig.getInstance();
        // The reset comes before registration, so settings from an earlier instance do not carry
        // over.
        config.resetDefaults();
        config.register(configManager);
        SafetyGuard.initialize(this);
        // Assigned last, so static register calls return UNREGISTERED until SafetyGuard holds
        // these rules.
        instance = this;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /** Counts the report under its site's code and returns that code. */
    public static short register(ErrorReport report, int siteCode, Level level) {
        // The volatile field is read once, so a concurrent stop cannot clear it between the null
        // check and the use.
        ErrorRules rules = instance;
        if (rules == null) {
            return UNREGISTERED;
        }
        // Site 12 with key "a.B/java.io.IOException" counts under "12:a.B/java.io.IOException";
        // reports from threads with no site set share the "-1:" prefix.
        return rules.count(siteCode + ":" + report.getKey(), level);
    }

    /** Whether an error of this code may still be logged: at most the rule limit of times. */
    public static boolean shouldLog(short code) {
        SafetyConfig config = SafetyConfig.getInstance();
        // A rule limit of 3 allows counts 1 to 3 and refuses the fourth error, which is the same
        // error that count announces as no longer logged.
        return !config.hasRuleLimit() || countOf(code) <= config.getRuleLimit();
    }

    /** Whether the errors of this code stay within the suppression limit. */
    public static boolean isWithinLimit(short code) {
        SafetyConfig config = SafetyConfig.getInstance();
        // The comparison is strict, unlike shouldLog: with a suppression limit of 5, counts 1 to 4
        // are within it and the fifth error is not.
        return !config.hasSuppressionLimit() || countOf(code) < config.getSuppressionLimit();
    }

    /** True when the failing call of this site, or of the site the payload names, is already suppressed. */
    boolean check(int siteId, LazyHolder<Integer> payloadGetter) {
        if (checkType(siteId)) {
            return true;
        }
        // The payload is read only when the site itself is not suppressed; a null getter or a null
        // value counts as not suppressed.
        Integer site = payloadGetter == null ? null : payloadGetter.get();
        return site != null && checkType(site.intValue());
    }

    /** True when the interceptors of this site are already suppressed, so its failure needs no report. */
    boolean checkType(int siteId) {
        RuleKindMap sink = SafetyGuard.getSink();
        // A missing sink counts as not suppressed.
        return sink != null && sink.isSuppressed(siteId);
    }

    /** Forgets the codes and their counts. */
    public synchronized void reset() {
        codes.clear();
        // After this, keys are numbered from 0 again.
        counts.clear();
    }

    public void stop() {
        // SafetyGuard and the registry stop first. The instance is cleared only if it is still
        // this one, so stopping an older ErrorRules leaves a newer one in place.
        SafetyGuard.reset();
        registry.stop();
        if (instance == this) {
            instance = null;
        }
    }

    private synchronized short count(String key, Level level) {
        Short code = codes.get(key);
        if (code == null) {
            // Once 32767 keys exist, a new key gets UNREGISTERED and is not counted, while known
            // keys keep counting.
            if (counts.size() >= MAX_CODES) {
                return UNREGISTERED;
            }
            // The new code is the list's current size, so codes run 0, 1, 2 and so on, in the
            // order the keys are first seen.
            code = Short.valueOf((short) counts.size());
            codes.put(key, code);
            counts.add(new AtomicInteger());
        }
        int count = counts.get(code.shortValue()).incrementAndGet();
        SafetyConfig config = SafetyConfig.getInstance();
        // The equality holds for exactly one error, so the notice is logged once, on the first
        // error past the limit.
        if (config.hasRuleLimit() && count == config.getRuleLimit() + 1) {
            logger.log(level, "agent error " + key + " logged " + config.getRuleLimit() + " times, no longer logged");
        }
        return code.shortValue();
    }

    private static int countOf(short code) {
        ErrorRules rules = instance;
        // Negative codes, UNREGISTERED among them, have no counter and read as 0.
        if (rules == null || code < 0) {
            return 0;
        }
        // Locking the instance matches the synchronized count and reset, so the list is never read
        // while it grows or is cleared; a code at or past its size reads 0.
        synchronized (rules) {
            return code < rules.counts.size() ? rules.counts.get(code).get() : 0;
        }
    }
}
