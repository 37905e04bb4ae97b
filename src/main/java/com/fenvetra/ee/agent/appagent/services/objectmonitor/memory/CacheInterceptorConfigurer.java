/*
 * Resolves the cache get and set methods named in custom cache configurations against concrete
 * classes, then installs or removes the matching interceptor bindings and retransforms those
 * classes. register finds a target's configuration, either through its monitored object id or
 * through the CacheInterceptorConfig handles bound to the given node, and passes it to
 * bindConfiguration. bindConfiguration resolves each method definition's parameter types, finds a
 * public method and records the class name on the definition. enable and disable later read those
 * recorded names to build bindings for GetFromCacheInterceptor and SetToCacheInterceptor, and skip
 * any definition whose class name is null. classCache remembers which classes register has handled
 * until clear is called.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheInterceptorConfigurer
{
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Instrumentation engine entry point; it supplies the interceptor registry, the class rules
     * and retransformation used by register, enable and disable.
     */
    private final InstrumentationContext bciService;

    /**
     * Memory service captured at construction; enable and disable use it to map each key to an
     * object id, while register fetches the service again on each call.
     */
    private ObjectMemoryMonitor2 objectIds;

    /**
     * Classes already handled by register; every value is the shared lock object, so only the
     * presence of a key matters.
     */
    private ConcurrentMap<Class, Object> classCache;

    /**
     * Marker value stored in classCache; nothing in this class synchronizes on it.
     */
    private static Object lock = new Object();


    /**
     * Registers one GetFromCacheInterceptor and one SetToCacheInterceptor instance with the fast
     * interceptor registry; enable and disable refer to these interceptors by class.
     */
    public CacheInterceptorConfigurer(final InstrumentationContext bciService)
    {
        final boolean breakEarly = AgentFlags.breakEarly;

        this.classCache = new ConcurrentHashMap(1);

        this.bciService = bciService;

        this.objectIds = ObjectMonitorService.getMemoryService();

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetFromCacheInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SetToCacheInterceptor());

        // When AgentFlags.enabled is set, this inverts the shared breakEarly flag relative to the
        // value read on entry; every method below reads that flag again at each call.
        if (AgentFlags.enabled) AgentFlags.breakEarly = !breakEarly;
    }

    /**
     * Binds the cache configuration for the target's class at most once per class until clear;
     * nodeID selects the interceptor whose bindings are scanned for CacheInterceptorConfig
     * handles.
     */
    public void register(final Object target, final int nodeID)
    {
        final boolean breakEarly = AgentFlags.breakEarly;

        // isBound both tests and marks the class, so when several callers pass the same class only
        // the first one proceeds.
        if (isBound(target.getClass()))
        {
            return;
        }

        // For a target the memory service knows, the configuration is taken from ThresholdConfig;
        // if getIdByKey returns null or there is no entry, the dereferences below throw
        // NullPointerException.
        Long objID = ObjectMonitorService.getMemoryService().getObjectId(target);
        if (null != objID)
        {
            Long tid = ObjectMonitorService.getMemoryService().getIdByKey(objID);
            ConfigEntry config = ThresholdConfig.getEntry(tid.longValue());
            this.bindConfiguration(config.getCacheConfiguration(), target.getClass());
            // With breakEarly false a monitored target returns here; otherwise the node's bindings
            // are scanned as well.
            if (!breakEarly) return;
        }

        InterceptorBinding[] rules = this.bciService.getInterceptorRegistry().getInterceptor(nodeID).getBindings();
        int count = rules.length;
        int index = 0;

        while (index < count)
        {
            InterceptorBinding binding = rules[index];
            InterceptorHandle handle = binding.getHandle();
            if (handle instanceof CacheInterceptorConfig)
            {
                CacheInterceptorConfig cacheConfig = (CacheInterceptorConfig) handle;
                this.bindConfiguration(cacheConfig.getConfiguration(), target.getClass());
            }

            ++index;

            // With breakEarly true only the first binding of the node is examined.
            if (breakEarly) break;
        }
    }

    /**
     * Get methods are resolved before set methods against the same class; both arrays must be
     * non-null because bindMethods reads their length.
     */
    public void bindConfiguration(final CustomCacheConfiguration configuration, final Class targetClass)
    {
        final POJOMethodDefinition[] getMethods = configuration.getGetFromCacheMethods();
        final POJOMethodDefinition[] setMethods = configuration.getSetToCacheMethods();

        bindMethods(targetClass, getMethods);
        bindMethods(targetClass, setMethods);
    }

    /**
     * For each definition, builds a Class array from its parameter type names, then sets the
     * definition's class name to the class where getMethod succeeds, or to null when no class in
     * the walk has a matching public method.
     */
    private void bindMethods(final Class targetClass, final POJOMethodDefinition[] defs)
    {
        final boolean breakEarly = AgentFlags.breakEarly;

        int defCount = defs.length;
        int defIndex = 0;

        while (defIndex < defCount)
        {
            POJOMethodDefinition def = defs[defIndex];
            String[] typeNames = def.getMethodParameterTypes();
            // A definition without parameter type names is looked up as a no-argument method.
            Class[] paramTypes = new Class[0];
            if (null != typeNames)
            {
                paramTypes = new Class[typeNames.length];
                int slot = 0;
                int typeCount = typeNames.length;
                int typeIndex = 0;

                while (typeIndex < typeCount)
                {
                    String typeName = typeNames[typeIndex];

                    try
                    {
                        // A name equal to one of the listed strings entries resolves to a
                        // primitive Class and breaks out of the block, skipping later checks and
                        // class loading; any other name is loaded as a class.
                        resolved:
                        {
                            if (typeName.equals(strings[7]))
                            {
                                paramTypes[slot++] = Integer.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[5]))
                            {
                                paramTypes[slot++] = Double.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[12]))
                            {
                                paramTypes[slot++] = Float.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[4]))
                            {
                                paramTypes[slot++] = Boolean.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[6]))
                            {
                                paramTypes[slot++] = Short.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[11]))
                            {
                                paramTypes[slot++] = Long.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[9]))
                            {
                                paramTypes[slot++] = Character.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            if (typeName.equals(strings[3]))
                            {
                                paramTypes[slot++] = Byte.TYPE;
                                if (!breakEarly) break resolved;
                            }

                            // Loading through the target's own loader resolves types visible only
                            // to that loader; a null loader falls back to Class.forName, which
                            // uses this class's defining loader.
                            ClassLoader loader = targetClass.getClassLoader();
                            if (null != loader)
                            {
                                paramTypes[slot++] = loader.loadClass(typeName);
                                if (breakEarly) paramTypes[slot++] = Class.forName(typeName);
                            }
                            else
                                paramTypes[slot++] = Class.forName(typeName);
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        // The array slot has already been claimed when loading fails, so an
                        // unresolvable type leaves a null entry in paramTypes and only a warning
                        // is logged.
                        logger.warn(strings[8] + e);
                    }

                    ++typeIndex;

                    // With breakEarly true only the first parameter type name is resolved.
                    if (breakEarly) break;
                }
            }

            Method method = null;
            // With breakEarly false a failed lookup retries on the superclass until lookup
            // succeeds or the chain ends after Object; with breakEarly true the loop stops after
            // the first failure.
            Class owner = targetClass;

            while (null != owner)
            {
                try
                {
                    method = owner.getMethod(def.getMethodName(), paramTypes);
                    // The class on which lookup succeeded becomes the match target that enable and
                    // disable use for their rules.
                    def.setClassName(owner.getName());
                }
                catch (NoSuchMethodException e)
                {
                    owner = owner.getSuperclass();

                    if (!breakEarly) continue;
                }
                break;
            }

            // Clearing the class name makes enable and disable skip this definition.
            if (null == method)
            {
                logger.warn(strings[10] + def.getMethodName());
                def.setClassName(null);
            }

            ++defIndex;
            // With breakEarly true the method returns after the first definition.
            if (breakEarly) return;
        }
    }

    /**
     * Returns false exactly once per class until clear is called: the first caller's putIfAbsent
     * finds no previous value, and later callers see the marker.
     */
    private boolean isBound(final Class target)
    {
        Object cached = classCache.get(target);
        if (null == cached)
        {
            Object previous = classCache.putIfAbsent(target, lock);
            return previous != null;
        }
        else return true;
    }


    /**
     * Forgets which classes were handled, so register binds them again; class names already
     * recorded on definitions stay as they are.
     */
    public void clear()
    {
        classCache.clear();
    }


    /**
     * For every key whose object id has a configuration, builds one binding for each get or set
     * definition that has a recorded class name. It then adds the bindings, retransforms the named
     * classes and adds class rules, in that order.
     */
    public void enable(final Set<Long> objectAttLib)
    {
        final boolean breakEarly = AgentFlags.breakEarly;

        // classNames is a list, so a class named by several definitions is passed to retransform
        // once for each of them.
        List classNames = new ArrayList();
        Set registrations = new HashSet();
        Set deferredCallers = new HashSet();

        for (Long key : objectAttLib)
        {
            // Keys with no object id, and ids with no ThresholdConfig entry, are skipped without
            // logging.
            Long objID = this.objectIds.getIdByKey(key);
            if (null != objID)
            {
                ConfigEntry config = ThresholdConfig.getEntry(objID.longValue());
                if (null != config)
                {
                    CustomCacheConfiguration cacheConf = config.getCacheConfiguration();

                    POJOMethodDefinition[] getMethods = cacheConf.getGetFromCacheMethods();
                    int getCount = getMethods.length;
                    int getIndex = 0;

                    String className;
                    while (getIndex < getCount)
                    {
                        POJOMethodDefinition def = getMethods[getIndex];
                        className = def.getClassName();
                        if (null != className)
                        {
                            classNames.add(className);
                            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
                            InterceptorBinding rule = new InterceptorBinding(methodRule, GetFromCacheInterceptor.class);
                            rule.markRetransform();
                            registrations.add(rule);
                            deferredCallers.add(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className)));
                        }

                        ++getIndex;
                        if (breakEarly) break;
                    }

                    POJOMethodDefinition[] setMethods = cacheConf.getSetToCacheMethods();
                    int setCount = setMethods.length;
                    int setIndex = 0;

                    while (setIndex < setCount)
                    {
                        POJOMethodDefinition def = setMethods[setIndex];
                        className = def.getClassName();
                        if (null != className)
                        {
                            classNames.add(className);
                            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
                            InterceptorBinding rule = new InterceptorBinding(methodRule, SetToCacheInterceptor.class);
                            rule.markRetransform();
                            registrations.add(rule);
                            deferredCallers.add(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className)));
                        }

                        ++setIndex;

                        if (breakEarly) break;
                    }
                }
            }

            // With breakEarly true only the first key is processed.
            if (breakEarly) break;
        }

        // A failure at any step is logged with the class list and not rethrown, so steps that
        // already completed stay in effect.
        try
        {
            this.bciService.getInterceptorRegistry().addBindings(registrations);
            this.bciService.retransform((String[]) classNames.toArray(new String[classNames.size()]));
            this.bciService.getClassRules().addClassRules(deferredCallers);
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[13]);
                logger.debug(strings[1] + classNames + "");
            }
        }
        catch (Exception e)
        {
            logger.warn(strings[0] + classNames + "", e);
        }
    }

    /**
     * Rebuilds the same bindings and class rules as enable for the given keys, removes the class
     * rules and then the bindings, and only then retransforms the named classes.
     */
    public void disable(final Set<Long> objectAttLib)
    {
        final boolean breakEarly = AgentFlags.breakEarly;

        List classNames = new ArrayList();
        Set registrations = new HashSet();
        Set deferredCallers = new HashSet();

        for (Long key : objectAttLib)
        {
            Long objID = this.objectIds.getIdByKey(key);
            if (null != objID)
            {
                ConfigEntry config = ThresholdConfig.getEntry(objID.longValue());
                if (null != config)
                {
                    CustomCacheConfiguration cacheConf = config.getCacheConfiguration();

                    POJOMethodDefinition[] getMethods = cacheConf.getGetFromCacheMethods();
                    int getCount = getMethods.length;
                    int getIndex = 0;

                    String className;
                    while (getIndex < getCount)
                    {
                        POJOMethodDefinition def = getMethods[getIndex];
                        className = def.getClassName();
                        if (null != className)
                        {
                            classNames.add(className);
                            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
                            InterceptorBinding rule = new InterceptorBinding(methodRule, GetFromCacheInterceptor.class);
                            rule.markRetransform();
                            registrations.add(rule);
                            deferredCallers.add(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className)));
                        }

                        ++getIndex;
                        if (breakEarly) break;
                    }

                    POJOMethodDefinition[] setMethods = cacheConf.getSetToCacheMethods();
                    int setCount = setMethods.length;
                    int setIndex = 0;

                    while (setIndex < setCount)
                    {
                        POJOMethodDefinition def = setMethods[setIndex];
                        className = def.getClassName();
                        if (null != className)
                        {
                            classNames.add(className);
                            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
                            InterceptorBinding rule = new InterceptorBinding(methodRule, SetToCacheInterceptor.class);
                            rule.markRetransform();
                            registrations.add(rule);
                            deferredCallers.add(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, className)));
                        }

                        ++setIndex;
                        if (breakEarly) break;
                    }
                }
            }

            if (breakEarly) break;
        }

        try
        {
            this.bciService.getClassRules().removeClassRules(deferredCallers);
            this.bciService.getInterceptorRegistry().removeBindings(registrations);
            this.bciService.retransform((String[]) classNames.toArray(new String[classNames.size()]));
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2]);
                logger.debug(strings[1] + classNames + "");
            }
        }
        catch (Exception e)
        {
            logger.warn(strings[0] + classNames + "", e);
        }
    }

    /**
     * Text table read by index: bindMethods compares parameter type names with some entries, and
     * the others prefix log messages; every entry is built by xorDecode when the class is
     * initialized.
     */
    private static final String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
    };

    /**
     * Converts the text to chars and, only for a one-character input, XORs that char with a fixed
     * mask before xorDecode applies its own key.
     */
    private static char[] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
        {
            cs[0] ^= 0x49;
        }
        return cs;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so the array passed in is
     * overwritten, and returns the interned result.
     */
    private static String xorDecode(char[] cs)
    {
        int i = 0;
        for (char c : cs)
        {
            cs[i] = (char) (c ^ ((i % 5 == 0) ? 0x16 : (i % 5 == 1) ? 0x5c : (i % 5 == 2) ? 0x07 : (i % 5 == 3) ? 0x26 : 0x49));
            i++;
        }
        return new String(cs).intern();
    }
}
