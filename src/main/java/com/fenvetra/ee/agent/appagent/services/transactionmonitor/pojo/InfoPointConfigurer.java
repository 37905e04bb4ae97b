/*
 * Turns a collection of info-point gatherer configs into interceptor bindings inside an
 * instrumentation session: new definitions get new bindings, unchanged ones are updated in place,
 * and bindings with no matching config are removed. The constructor builds the session over the
 * given instrumentation context, picks a lifecycle registry, and registers an InfoPointInterceptor
 * instance with the fast interceptor registry. configure then opens the session, indexes its
 * current bindings by their InfoPointDefinition handle, reconciles each config against that index,
 * removes whatever is left, commits, and releases the leftover definitions. Each newly bound
 * definition is registered as an observer when a lifecycle registry is available, and session
 * failures are logged rather than rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

/**
 * Encapsulates the machinery for managing the lifecycle of InfoPoint instrumentation.
 *
 * @see InterceptorBinding
 *
 */
public class InfoPointConfigurer {
    /**
     * Passes no registry, so the other constructor looks one up from the running agent kernel.
     */
    public InfoPointConfigurer(InstrumentationContext pIc) {
        this(pIc, null);
    }

    public InfoPointConfigurer(InstrumentationContext pIc, LifecycleRegistry pLifeCycleManager) {
        // Snapshot of the shared AgentFlags.flowCounter; it decides below whether a supplied
        // registry is kept, and it is written back incremented when AgentFlags.flowToggle is set.
        int n = AgentFlags.flowCounter;
        this.context = pIc;
        this.registry = new InstrumentationSession(log, pIc);
        // A supplied registry is kept only while the counter is zero; otherwise, and when none is
        // supplied, the kernel lookup is used, which can return null.
        if (pLifeCycleManager != null) {
            this.lifeCycleManager = pLifeCycleManager;
            if (n != 0) {
                this.lifeCycleManager = InfoPointConfigurer.lookupLifeCycleManager();
            }
        } else {
            this.lifeCycleManager = InfoPointConfigurer.lookupLifeCycleManager();
        }
        // Runs on each construction, so every configurer registers a fresh interceptor instance.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InfoPointInterceptor());
        // Cleared by configure after its first successful commit.
        this.initialized = true;
        if (AgentFlags.flowToggle) {
            n++;
            AgentFlags.flowCounter = n;
        }
    }

    public void configure(Collection<InfoPointGathererConfig> pInfoPointGatherers) {
        int n = AgentFlags.flowCounter;
        try {
            // Every path opens the session with begin before its bindings are read; the
            // initialized path calls begin a second time when the counter is nonzero.
            if (this.initialized) {
                this.registry.begin();
                if (n != 0) {
                    this.registry.begin();
                }
            } else {
                this.registry.begin();
            }
            // Index of the session's current bindings; reconcile removes entries that are reused,
            // so after the loop the map holds only bindings with no matching config.
            Map<InfoPointDefinition, InterceptorBinding> infoPointToBindingMap = this.indexByRecord(this.registry.getBindings());
            for (InfoPointGathererConfig ipDef : pInfoPointGatherers) {
                // Configs carrying a JSON definition are skipped while the counter is zero.
                if (ipDef.getJsonDefinition() != null && n == 0) continue;
                // The definition is built from the config id as a string, and the map lookup in
                // reconcile relies on InfoPointDefinition's equals and hashCode for it.
                InfoPointDefinition ipRecord = new InfoPointDefinition(String.valueOf(ipDef.getId()));
                ipRecord.setName(ipDef.getName());
                ipRecord.setMethodDefinition(ipDef.getMethodDefinition());
                ipRecord.setMetricDefinitions(ipDef.getMetricDefinitions());
                ClassInterceptionRule rule = ClassInterceptionRule.create(ipDef.getMethodDefinition(), InfoPointInterceptor.class.getName());
                rule.setConfig(ipRecord);
                String clazz = ipDef.getMethodDefinition().getClassName();
                // Adds an exact-name class match rule only when the context reports that the
                // declaring class still needs one.
                if (this.context.getClassRules().needsRuleFor(clazz)) {
                    this.context.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, clazz)));
                }
                InterceptorBinding iBinding = rule;
                // Only bindings that reconcile did not fold into an existing binding are added,
                // and their definition is registered as a lifecycle observer.
                if (this.reconcile(iBinding, infoPointToBindingMap)) {
                    this.registry.addBinding(iBinding);
                    this.addObserver(ipRecord);
                }
                // With a nonzero counter this loop, and the two loops below, stop after their
                // first element.
                if (n != 0) break;
            }
            // Bindings left in the map no longer have a matching definition.
            Iterator infoPointRecord = infoPointToBindingMap.values().iterator();
            while (infoPointRecord.hasNext()) {
                InterceptorBinding iBinding = (InterceptorBinding) infoPointRecord.next();
                this.registry.removeBinding(iBinding);
                if (n != 0) break;
            }
            // Additions and removals take effect together at commit; an exception jumps to the
            // catch, so initialized stays set and nothing below runs.
            this.registry.commit();
            this.initialized = false;
            // Releases the definitions whose bindings were just removed; definitions reused by
            // reconcile were taken out of the map and stay live.
            infoPointRecord = infoPointToBindingMap.keySet().iterator();
            while (infoPointRecord.hasNext()) {
                InfoPointDefinition pOb = (InfoPointDefinition) infoPointRecord.next();
                pOb.release();
                if (n != 0) break;
            }
            return;
        }
        catch (InstrumentationException e) {
            // Logs with the class's simple name plus a message suffix; the session is left
            // uncommitted.
            e.log(log, this.getClass().getSimpleName() + strings[1]);
        }
    }

    /**
     * Maps each binding whose handle is an InfoPointDefinition to that binding and skips other
     * handle types; the map is presized to the set's size.
     */
    private Map<InfoPointDefinition, InterceptorBinding> indexByRecord(Set<InterceptorBinding> pBindings) {
        int n = AgentFlags.flowCounter;
        HashMap<InfoPointDefinition, InterceptorBinding> byRecord = new HashMap<InfoPointDefinition, InterceptorBinding>(pBindings.size());
        for (InterceptorBinding b : pBindings) {
            InterceptorHandle hRecord = b.getHandle();
            if (hRecord instanceof InfoPointDefinition) {
                byRecord.put((InfoPointDefinition) hRecord, b);
            }
            if (n != 0) break;
        }
        return byRecord;
    }

    // Returns false when an existing binding was updated in place instead of adding the new one.
    private boolean reconcile(InterceptorBinding pInterceptorBinding, Map<InfoPointDefinition, InterceptorBinding> pInfoPointBindingMap) {
        // Starts true, so a handle of another type, or a definition with no previous binding, is
        // treated as new and added.
        boolean matched = true;
        InterceptorHandle hRecord = pInterceptorBinding.getHandle();
        if (hRecord instanceof InfoPointDefinition) {
            InfoPointDefinition ip = (InfoPointDefinition) hRecord;
            InterceptorBinding old = pInfoPointBindingMap.get(ip);
            if (old != null) {
                InfoPointDefinition existing = (InfoPointDefinition) old.getHandle();
                // When no rebinding is needed, the old definition takes the new values, and
                // removing it from the map keeps it from being removed and released after commit;
                // when rebinding is needed, the old entry stays in the map and is replaced.
                if (!existing.needsRebinding(ip)) {
                    existing.updateFrom(ip);
                    pInfoPointBindingMap.remove(existing);
                    matched = false;
                }
            }
        }
        return matched;
    }

    /**
     * Returns the kernel's lifecycle registry, or null after logging any Throwable raised while
     * reaching the agent or kernel, so construction still completes without observers.
     */
    private static LifecycleRegistry lookupLifeCycleManager() {
        LifecycleRegistry lcr = null;
        try {
            lcr = JavaAgent.getInstance().getKernel().getLifeCycleManager();
        }
        catch (Throwable t) {
            log.error(String.format(strings[0], t), t);
        }
        return lcr;
    }

    private void addObserver(Observer observer) {
        // No registry means no observer registration, and this is silent.
        if (this.lifeCycleManager != null) {
            this.lifeCycleManager.registerObserver(observer);
        }
    }

    /**
     * Returns the string's characters; a lone character is first XORed with an extra constant
     * before decode applies its key.
     */
    private static char[] toChars(String pString) {
        char[] chars = pString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so the key repeats
     * every five characters, and returns the interned result; the array argument is overwritten.
     */
    private static String decode(char[] pChars) {
        int length = pChars.length;
        for (int index = 0; length > index; index++) {
            char c = pChars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 7;
                    break;
            }
            pChars[index] = (char) (c ^ key);
        }
        return new String(pChars).intern();
    }

    /**
     * Message fragments built once at class initialisation: strings[0] is a format for the lookup
     * error and strings[1] a suffix for session failures.
     */
    private static final String[] strings = new String[]{InfoPointConfigurer.decode(InfoPointConfigurer.toChars("")), InfoPointConfigurer.decode(InfoPointConfigurer.toChars(""))};
    private static final Logger log = Logger.getLogger(InfoPointConfigurer.decode(InfoPointConfigurer.toChars("")));
    private final InstrumentationSession registry;
    private final InstrumentationContext context;
    /**
     * True from construction until configure's first successful commit.
     */
    private boolean initialized;
    /**
     * Can be null when the kernel lookup failed; addObserver checks for that.
     */
    private LifecycleRegistry lifeCycleManager;
}
