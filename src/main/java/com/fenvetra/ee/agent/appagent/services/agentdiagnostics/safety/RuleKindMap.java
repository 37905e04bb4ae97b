/*
 * Three maps keyed by site id share the object's lock: the failure counts, the interceptor arrays
 * taken off suppressed sites, and those sites' class and method names. reset needs the names to
 * bind the saved arrays back. record is the only way in. flush clears only the counts, while reset
 * undoes suppression as well.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the interceptor failures of each instrumented site. Once a site reaches the rule limit of SafetyConfig its
 * interceptors are taken off it (the method then runs uninstrumented) until the map is reset.
 */
public class RuleKindMap {

    private static final Logger logger = Logger.getLogger(RuleKindMap.class);

    private final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();
    private final Map<Integer, AMethodInterceptor[]> suppressed = new HashMap<Integer, AMethodInterceptor[]>();
    private final Map<Integer, String[]> names = new HashMap<Integer, String[]>();

    /**
     * Negative ids are ignored. A site that is already suppressed stops counting, so its entry
     * stays at the count that triggered suppression.
     */
    public synchronized void record(String className, String methodName, int siteId) {
        if (siteId < 0 || suppressed.containsKey(siteId)) {
            return;
        }
        // merge returns the new total, so the first failure stores 1 and a third failure turns 2
        // into 3.
        int count = failures.merge(siteId, 1, Integer::sum);
        SafetyConfig config = SafetyConfig.getInstance();
        // With a limit of 3, the third failure suppresses the site, and with no limit a site is
        // never suppressed. Because flush clears the counts, a site needs a full limit of failures
        // after the last flush.
        if (config.hasRuleLimit() && count >= config.getRuleLimit()) {
            // The current array must be saved before the empty one is bound, or reset would have
            // nothing to restore.
            suppressed.put(siteId, BaseMethodInterceptorDelegatorBoot.getInterceptors(siteId));
            names.put(siteId, new String[]{className, methodName});
            BaseMethodInterceptorDelegatorBoot.bindSite(siteId, className, methodName, new AMethodInterceptor[0]);
            logger.warn("interceptors of " + className + '.' + methodName + " suppressed after " + count + " failures");
        }
    }

    public synchronized int getFailures(int siteId) {
        Integer count = failures.get(siteId);
        return count == null ? 0 : count;
    }

    public synchronized boolean isSuppressed(int siteId) {
        return suppressed.containsKey(siteId);
    }

    /** Forgets the failure counts; suppressed sites stay suppressed. */
    public synchronized void flush() {
        failures.clear();
    }

    /** Gives the suppressed sites their interceptors back and forgets every count. */
    public synchronized void reset() {
        for (Map.Entry<Integer, AMethodInterceptor[]> e : suppressed.entrySet()) {
            String[] n = names.get(e.getKey());
            // record puts a site's names together with its saved array, and both maps are cleared
            // together, so n is present for every suppressed site.
            BaseMethodInterceptorDelegatorBoot.bindSite(e.getKey(), n[0], n[1], e.getValue());
        }
        suppressed.clear();
        names.clear();
        failures.clear();
    }
}
