/*
 * Holds the agent's instrumentation state and serves it through several registries, while
 * ClassWeaver calls back into it for every class. Committed bindings decide which methods get
 * woven; class rules only let JDK classes past the exclusion. When bindings change, the loaded
 * classes the change concerns are retransformed, but retransformations are collected in deferred
 * until commitInstrumentation runs (allServicesStarted calls it) and a manager is set. Each woven
 * method becomes a site whose id indexes sites and is bound in the static dispatcher. Disabling
 * flips the dispatcher's switch and leaves woven code in place.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHookBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSetRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassSetChangeListener;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instrumentation engine. It keeps the committed bindings and the class rules, weaves the classes they match
 * as they load (ClassWeaver), retransforms the loaded classes a change concerns, and numbers each woven method (a
 * site), binding the site's interceptors in the dispatcher. Classes of the agent itself, and classes of the JDK
 * that no class rule brings in, are never woven.
 */
public class FullBciEngine implements IBciEngine, AgentService {

    /** The name the kernel starts the engine under. */
    public static final String SERVICE_NAME = "bciengine";


    private static final Logger logger = Logger.getLogger(FullBciEngine.class);

    /**
     * Copy-on-write, so the weaver can iterate on every class load without locking while the
     * registries add or remove bindings.
     */
    private final CopyOnWriteArrayList<InterceptorBinding> bindings = new CopyOnWriteArrayList<InterceptorBinding>();
    /**
     * Names matched here are woven even when they look like JDK classes; see isExcluded.
     */
    private final CopyOnWriteArrayList<ClassMatchRule> classRules = new CopyOnWriteArrayList<ClassMatchRule>();
    /** The class-load hooks services registered (HookRegistry). */
    private final CopyOnWriteArrayList<ClassHookBinding> classHooks = new CopyOnWriteArrayList<ClassHookBinding>();
    /** The request methods services registered (RuleRegistry). */
    private final CopyOnWriteArrayList<MethodMatcher> methodMatchers = new CopyOnWriteArrayList<MethodMatcher>();
    /** The listeners of each named class group (ClassSetRegistry). */
    private final Set<String> reportedClassSets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Maps each class set name to the listeners told of each class that a binding of that set is
     * bound to; reportedClassSets holds the set and class pairs already reported.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, List<ClassSetChangeListener>> classSetListeners =
            new java.util.concurrent.ConcurrentHashMap<String, List<ClassSetChangeListener>>();
    /**
     * For each loader (bootKey for the boot loader), maps a class.method+descriptor key to its
     * site id; weak keys drop a loader's map once the loader is collected. It is guarded together
     * with sites by the sites monitor.
     */
    private final Map<Object, Map<String, Integer>> siteIds = new WeakHashMap<Object, Map<String, Integer>>();
    /**
     * Indexed by site id: entry n has id n, because each new id is the list's size when it is
     * handed out.
     */
    private final List<InstrumentationEntry> sites = new ArrayList<InstrumentationEntry>();
    /**
     * Classes whose retransformation waits for commitInstrumentation or for a manager; insertion
     * order is kept and duplicates collapse. It is guarded by its own monitor, which also covers
     * deferRetransform.
     */
    private final Set<Class<?>> deferred = new LinkedHashSet<Class<?>>();
    /**
     * Code source locations of the engine, the dispatcher and ASM; any class loaded from them is
     * excluded.
     */
    private final Set<URL> agentLocations = new LinkedHashSet<URL>();
    /**
     * setExcludedClasses replaces the whole list and never changes it in place, so isExcluded
     * always iterates a list that nothing modifies.
     */
    private volatile List<String> excludedPrefixes = new ArrayList<String>();
    private final ClassWeaver weaver = new ClassWeaver(this);
    private final CopyOnWriteArrayList<BciEventListener> listeners = new CopyOnWriteArrayList<BciEventListener>();
    /**
     * A single context shared by every listener event this engine fires.
     */
    private final BciContext eventContext = new BciContext();
    /**
     * Contexts that fireSiteMatched tells when their site matches a loading class; addIfAbsent
     * keeps each context only once.
     */
    private final CopyOnWriteArrayList<BciContext> siteContexts = new CopyOnWriteArrayList<BciContext>();
    private final Object bootKey = new Object();
    private volatile InstrumentationManager manager;
    /**
     * Starts true, so retransformations requested before the initial registrations finish are
     * collected instead of run.
     */
    private volatile boolean deferRetransform = true;
    private volatile boolean enabled = true;

    /**
     * Every add, remove and register call here goes through update with retransform set, so loaded
     * classes follow the change right away, or at commit.
     */
    private final InterceptorRegistry interceptorRegistry = new InterceptorRegistry() {
        public void register(InterceptorBinding binding) {
            update(Collections.singleton(binding), Collections.<InterceptorBinding>emptySet(), true);
        }

        public void register(BciContext context) {
            siteContexts.addIfAbsent(context);
        }

        public void unregister(BciContext context) {
            siteContexts.remove(context);
        }

        public void addBindings(Collection<InterceptorBinding> added) {
            update(added, Collections.<InterceptorBinding>emptySet(), true);
        }

        public void removeBindings(Collection<InterceptorBinding> removed) {
            update(Collections.<InterceptorBinding>emptySet(), removed, true);
        }

        public void update(Collection<InterceptorBinding> added, Collection<InterceptorBinding> removed,
                           boolean retransform) {
            // Removal runs first, so a binding that is both removed and added ends up present;
            // addIfAbsent ignores a binding already committed.
            bindings.removeAll(removed);
            for (InterceptorBinding b : added) {
                bindings.addIfAbsent(b);
            }
            List<InterceptorBinding> changed = new ArrayList<InterceptorBinding>();
            for (InterceptorBinding b : added) {
                // An added optional binding never triggers retransformation, so it only reaches
                // classes loaded later.
                if ((retransform || b.isRetransform()) && !b.isOptional()) {
                    changed.add(b);
                }
            }
            for (InterceptorBinding b : removed) {
                // Removed bindings are retransformed so that the weaver rebuilds those classes
                // without them; no optional check applies here.
                if (retransform || b.isRetransform()) {
                    changed.add(b);
                }
            }
            retransformMatching(changed);
        }

        public Collection<InterceptorBinding> getAllBindings() {
            return Collections.unmodifiableList(bindings);
        }

        // A negative or unknown id gives null rather than an exception.
        public InstrumentationEntry getInterceptor(int siteId) {
            synchronized (sites) {
                return siteId >= 0 && siteId < sites.size() ? sites.get(siteId) : null;
            }
        }
    };

    private final ClassRuleRegistry classRuleRegistry = new ClassRuleRegistry() {
        public void addRule(ClassMatchRule rule) {
            classRules.addIfAbsent(rule);
        }

        public void removeRule(ClassMatchRule rule) {
            classRules.remove(rule);
        }

        public void addClassRules(Collection<ClassMatchRule> rules) {
            for (ClassMatchRule rule : rules) {
                addRule(rule);
            }
        }

        public void removeClassRules(Collection<ClassMatchRule> rules) {
            classRules.removeAll(rules);
        }

        // True for a java., jdk. or sun. name that no class rule matches yet, which is a name
        // isExcluded would skip for that reason.
        public boolean needsRuleFor(String className) {
            return isJdkName(className) && !inClassRules(className);
        }
    };

    public FullBciEngine() {
        // a new engine intercepts: the woven methods' switch follows its enabled state (a stopped engine left it off)
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(!enabled);
        // Classes from these code sources are never woven, so the engine, the dispatcher and ASM
        // don't instrument themselves.
        addAgentLocation(FullBciEngine.class);
        addAgentLocation(BaseMethodInterceptorDelegatorBoot.class);
        addAgentLocation(org.objectweb.asm.ClassReader.class);
    }

    private void addAgentLocation(Class<?> type) {
        // Classes with no code source, such as boot classes, add no location.
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source != null && source.getLocation() != null) {
            agentLocations.add(source.getLocation());
        }
    }

    /**
     * Connects the engine to the JVM's instrumentation: its transformer is installed, and from then on it weaves the
     * classes that load and retransforms loaded ones.
     */
    public void setInstrumentationManager(InstrumentationManager manager) {
        this.manager = manager;
        // From here on the JVM calls the weaver for every class that loads, and with a manager
        // set, deferred retransformations can run once committed.
        manager.addTransformer2(weaver);
    }

    public InterceptorRegistry getInterceptorRegistry() {
        return interceptorRegistry;
    }

    public ClassRuleRegistry getClassRules() {
        return classRuleRegistry;
    }

    public HookRegistry getHookRegistry() {
        return classHooks::add;
    }

    public RuleRegistry getRuleRegistry() {
        return methodMatchers::add;
    }

    public ClassSetRegistry getClassSetRegistry() {
        // Calling putIfAbsent and then get makes two threads that register a group's first
        // listener share one list; copy-on-write lets reportClassSet iterate while more listeners
        // are added.
        return (groupName, listener) -> {
            List<ClassSetChangeListener> listeners = classSetListeners.get(groupName);
            if (listeners == null) {
                classSetListeners.putIfAbsent(groupName, new CopyOnWriteArrayList<ClassSetChangeListener>());
                listeners = classSetListeners.get(groupName);
            }
            listeners.add(listener);
        };
    }

    public boolean isDeferRetransform() {
        return deferRetransform;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the dispatcher's switch changes; no class is retransformed.
     */
    public void hotEnable() {
        enabled = true;
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
    }

    public void hotDisable() {
        enabled = false;
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }

    public void addEventListener(BciEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    void firePointProcessed(BciClassContext classContext) {
        for (BciEventListener l : listeners) {
            // Called once per woven method, with a new empty point and transformation each time.
            l.pointProcessed(classContext, new BciInstrumentationPoint(), new BciTransformation(), eventContext);
        }
    }

    /** Tells the listeners registered for call sites of a class that it is being loaded. */
    void fireSiteMatched(String className) {
        // Called for every class that isn't excluded, before its bindings are checked.
        for (BciContext context : siteContexts) {
            if (context.getSite().matches(className)) {
                context.getListener().classProcessed(new BciClassContext(className), context);
            }
        }
    }

    void fireClassProcessed(BciClassContext classContext) {
        for (BciEventListener l : listeners) {
            l.classProcessed(classContext, eventContext);
        }
    }

    // ------------------------------------------------------------------ the engine as the kernel's "bciengine" service

    public String getName() {
        return SERVICE_NAME;
    }

    /** The engine takes nothing from the kernel's context: the instrumentation service connects it to the JVM. */
    public void setServiceContext(ServiceContext context) {
    }

    /** The engine has no settings of its own to read (its service properties are hidden). */
    public void configure(ConfigData config) {
    }

    /** The engine weaves from the moment the instrumentation service connects it; starting adds nothing. */
    public void start() {
    }

    /** The initial registrations are done: the retransformations held back until now are made. */
    public void allServicesStarted() {
        commitInstrumentation();
    }

    public void stop() {
        // The transformer and the woven code both stay; only dispatching is turned off.
        hotDisable();
    }

    public void commitInstrumentation() {
        Class<?>[] classes;
        // The flag is cleared and the set drained under the monitor that retransformClasses
        // checks, so a concurrent request either joins this batch or runs directly, and none is
        // lost. Example: three classes deferred during startup are retransformed here in one call.
        synchronized (deferred) {
            deferRetransform = false;
            classes = deferred.toArray(new Class<?>[0]);
            deferred.clear();
        }
        retransformClasses(classes);
    }

    public void retransformClasses(Class<?>[] classes) {
        if (classes.length == 0) {
            return;
        }
        synchronized (deferred) {
            // Until commit, or while no manager is set, classes are kept for
            // commitInstrumentation; the retransform call itself runs outside the lock.
            if (deferRetransform || manager == null) {
                deferred.addAll(Arrays.asList(classes));
                return;
            }
        }
        manager.retransformWith(null, classes);
    }

    /**
     * Names are compared with Class.getName, so a nested class is given as com.x.Outer$Inner, and
     * every modifiable loaded class of that name, in any loader, is taken. Unlike
     * retransformClasses, this keeps nothing when no manager is set yet.
     */
    public void retransform(String[] classNames) {
        InstrumentationManager m = manager;
        if (m == null) {
            return;
        }
        List<String> names = Arrays.asList(classNames);
        List<Class<?>> targets = new ArrayList<Class<?>>();
        for (Class<?> c : m.getInstrumentation().getAllLoadedClasses()) {
            if (names.contains(c.getName()) && m.getInstrumentation().isModifiableClass(c)) {
                targets.add(c);
            }
        }
        retransformClasses(targets.toArray(new Class<?>[0]));
    }

    public boolean isReady() {
        return manager != null;
    }

    /** Retransforms the loaded classes that any of these bindings' rules matches. */
    private void retransformMatching(List<InterceptorBinding> changed) {
        InstrumentationManager m = manager;
        if (changed.isEmpty() || m == null) {
            return;
        }
        Instrumentation instrumentation = m.getInstrumentation();
        List<Class<?>> targets = new ArrayList<Class<?>>();
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            if (!instrumentation.isModifiableClass(c) || c.isArray() || c.isSynthetic()
                    || isExcluded(c.getClassLoader(), c.getName(), c.getProtectionDomain())) {
                continue;
            }
            // Built by reflection here, because these classes are already loaded, while the weaver
            // builds its descriptor from class bytes.
            ClassDescriptor descriptor = descriptor(c);
            for (InterceptorBinding b : changed) {
                if (b.getMatchCriteria().matchesClass(descriptor)) {
                    targets.add(c);
                    break;
                }
            }
        }
        retransformClasses(targets.toArray(new Class<?>[0]));
    }

    private static ClassDescriptor descriptor(Class<?> c) {
        return new ClassDescriptor() {
            public String getClassName() {
                return c.getName();
            }

            public ClassLoader getClassLoader() {
                return c.getClassLoader();
            }

            public MethodDescriptor[] getMethods() {
                // Declared methods only, so constructors and inherited methods are left out.
                java.lang.reflect.Method[] methods = c.getDeclaredMethods();
                MethodDescriptor[] result = new MethodDescriptor[methods.length];
                for (int i = 0; i < methods.length; i++) {
                    result[i] = new MethodDescriptor(methods[i].getName(),
                            org.objectweb.asm.Type.getMethodDescriptor(methods[i]), methods[i].getModifiers());
                }
                return result;
            }

            public Collection<String> getSuperClassNames() {
                List<String> names = new ArrayList<String>();
                // Nearest superclass first, ending with java.lang.Object; an interface has none.
                for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
                    names.add(s.getName());
                }
                return names;
            }

            public Collection<String> getInterfaceNames() {
                Set<String> names = new LinkedHashSet<String>();
                List<Class<?>> todo = new ArrayList<Class<?>>();
                for (Class<?> s = c; s != null; s = s.getSuperclass()) {
                    todo.add(s);
                }
                for (int i = 0; i < todo.size(); i++) {
                    for (Class<?> itf : todo.get(i).getInterfaces()) {
                        if (names.add(itf.getName())) {
                            todo.add(itf);
                        }
                    }
                }
                return names;
            }
        };
    }

    /**
     * Classes that are never woven: those of the agent's own code sources, and those of the JDK (loaded by the
     * boot or platform loader) that no class rule brings in.
     */
    boolean isExcluded(ClassLoader loader, String className, ProtectionDomain domain) {
        // Checks run in order: agent code sources, the dispatcher's package, the configured
        // prefixes, then the JDK rule. Example: java.util.HashMap is excluded unless a class rule
        // matches its name, and so is com.x.Foo when the boot loader loads it.
        if (domain != null && domain.getCodeSource() != null
                && agentLocations.contains(domain.getCodeSource().getLocation())) {
            return true;
        }
        // A plain prefix test on the package name, so subpackages are excluded too.
        if (className.startsWith(BaseMethodInterceptorDelegatorBoot.class.getPackage().getName())) {
            return true;
        }
        for (String prefix : excludedPrefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        // Classes of the boot (null) or platform loader count as JDK classes whatever their names,
        // and so do JDK names from any loader.
        boolean jdk = loader == null || loader == ClassLoader.getPlatformClassLoader() || isJdkName(className);
        return jdk && !inClassRules(className);
    }

    /**
     * Blank entries are dropped and the rest are trimmed. Prefixes are plain startsWith tests, so
     * com.acme also excludes com.acmeplus.Foo.
     */
    public void setExcludedClasses(List<String> prefixes) {
        List<String> names = new ArrayList<String>();
        for (String prefix : prefixes) {
            if (prefix.trim().length() > 0) {
                names.add(prefix.trim());
            }
        }
        excludedPrefixes = names;
    }

    private static boolean isJdkName(String className) {
        // Each prefix ends with a dot, so a name such as javax.foo isn't caught by java.
        return className.startsWith("java.") || className.startsWith("jdk.") || className.startsWith("sun.");
    }

    private boolean inClassRules(String className) {
        for (ClassMatchRule rule : classRules) {
            if (rule.matchesName(className)) {
                return true;
            }
        }
        return false;
    }

    /** The committed bindings whose rules can match methods of this class. */
    List<InterceptorBinding> bindingsForClass(ClassDescriptor cls) {
        // Class-level test only; the weaver then matches each method of the class against these
        // bindings.
        List<InterceptorBinding> matched = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding b : bindings) {
            if (b.getMatchCriteria().matchesClass(cls)) {
                matched.add(b);
            }
        }
        return matched;
    }

    /**
     * Gives a woven method its site id (the same again when its class is retransformed) and binds the interceptors
     * of its bindings to it in the dispatcher. Returns -1 when none of the bindings has a usable interceptor.
     */
    int bindSite(ClassLoader loader, String className, String methodName, String descriptor,
                 List<InterceptorBinding> matched) {
        List<AMethodInterceptor> interceptors = new ArrayList<AMethodInterceptor>();
        List<InterceptorBinding> used = new ArrayList<InterceptorBinding>();
        // Several bindings may share one interceptor: each such binding is kept in used, but the
        // interceptor is bound only once. A binding whose interceptor suppresses this method is
        // dropped.
        for (InterceptorBinding b : matched) {
            AMethodInterceptor interceptor = interceptorFor(b.getInterceptorClass());
            if (interceptor != null && !interceptor.isSuppressed(className, methodName, descriptor)) {
                used.add(b);
                if (!interceptors.contains(interceptor)) {
                    interceptors.add(interceptor);
                }
            }
        }
        if (interceptors.isEmpty()) {
            return -1;
        }
        InterceptorBinding[] siteBindings = used.toArray(new InterceptorBinding[0]);
        int siteId;
        synchronized (sites) {
            // Example: int get(int) of com.x.Foo gets the key com.x.Foo.get(I)I. The first time
            // the key is seen, its id is the current size of sites; after that, the entry's
            // bindings are replaced and the id is kept.
            Map<String, Integer> ids = siteIds.computeIfAbsent(loader == null ? bootKey : loader,
                    k -> new HashMap<String, Integer>());
            String key = className + '.' + methodName + descriptor;
            Integer id = ids.get(key);
            if (id == null) {
                siteId = sites.size();
                sites.add(new InstrumentationEntry(siteId, className, methodName, descriptor, siteBindings));
                ids.put(key, siteId);
            } else {
                siteId = id;
                sites.get(siteId).setBindings(siteBindings);
            }
        }
        // Bound outside the sites lock; the dispatcher receives the deduplicated interceptors for
        // this id.
        BaseMethodInterceptorDelegatorBoot.bindSite(siteId, className, methodName,
                interceptors.toArray(new AMethodInterceptor[0]));
        for (InterceptorBinding b : used) {
            reportClassSet(b.getDynamicPropertyName(), className);
        }
        return siteId;
    }

    /** Tells the listeners of a binding's class set (its dynamic property name) the class it was bound to. */
    private void reportClassSet(String setName, String className) {
        List<ClassSetChangeListener> listeners = setName == null ? null : classSetListeners.get(setName);
        // A pair is recorded only once listeners exist, so a class bound before any listener
        // registered is reported when it is bound again. The key joins set and class with a
        // newline, e.g. "sql\ncom.x.Foo".
        if (listeners == null || !reportedClassSets.add(setName + '\n' + className)) {
            return; // told once a class, whatever the number of its bound methods
        }
        Set<String> classNames = Collections.singleton(className);
        for (ClassSetChangeListener listener : listeners) {
            listener.onClassSetChanged(setName, classNames);
        }
    }

    /** The one instance of an interceptor class: the one bound in the registry, else a new one registered there. */
    public static AMethodInterceptor interceptorFor(Class<?> interceptorClass) {
        try {
            // Keyed by class name, so classes of one name from different loaders share one
            // instance.
            AMethodInterceptor interceptor = InterceptorClassRegistry.getInterceptor(interceptorClass.getName());
            if (interceptor != null) {
                return interceptor;
            }
            if (!AMethodInterceptor.class.isAssignableFrom(interceptorClass)) {
                logger.warn("not an interceptor: " + interceptorClass.getName());
                return null;
            }
            // Checked again under the registry class's lock, so two threads making the first use
            // create only one instance.
            synchronized (InterceptorClassRegistry.class) {
                interceptor = InterceptorClassRegistry.getInterceptor(interceptorClass.getName());
                if (interceptor == null) {
                    // Needs an accessible no-argument constructor; a failure here is logged and
                    // gives null.
                    interceptor = (AMethodInterceptor) interceptorClass.getDeclaredConstructor().newInstance();
                    InterceptorClassRegistry.register(interceptorClass.getName(), interceptor);
                }
                return interceptor;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.warn("cannot make interceptor " + interceptorClass.getName(), e);
            return null;
        }
    }
}
