/*
 * Applies custom cache configurations to the agent. Method and constructor entries become
 * interception rules added in an InstrumentationSession, and static-field entries are joined into
 * a list handed to CacheMonitor. Each entry is registered with ThresholdConfig. The constructor
 * wires a CacheMonitor to a MemoryObjectReporter that points back to this monitor, and binds both
 * interceptor classes by name. A light-weight update can stop after re-registering entries;
 * otherwise applyConfigurations begins a session, adds bindings, commits, publishes the field
 * list, prunes stale ids and clears the cache registry. startMonitoring and stopMonitoring
 * delegate to CacheMonitor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheMonitor;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MemoryStructureMonitor
{
    private static final Logger LOG = Logger.getLogger(decodeChars(toXorChars("")));
    InstrumentationSession bciSession;

    CacheMonitor memoryService;

    private static final String[] strings = {decodeChars(toXorChars("")),decodeChars(toXorChars("")),decodeChars(toXorChars("")),decodeChars(toXorChars(""))
    };

    public MemoryStructureMonitor(Logger log, InstrumentationContext bciEngine,
                           EnvironmentInfo platform)
    {
        bciSession = new InstrumentationSession(log, bciEngine);
        memoryService = new CacheMonitor(bciEngine, platform, new MemoryObjectReporter( this));
        // Binds each interceptor class under its own class name so the boot registry can resolve
        // it by that name.
        InterceptorClassRegistryBoot.bindClass(ConstructorCacheInterceptor.class.getName(), ConstructorCacheInterceptor.class );
        InterceptorClassRegistryBoot.bindClass(MethodCacheInterceptor.class.getName(), MethodCacheInterceptor.class );

    }

    /**
     * With isLightWeightUpdate, entries are re-registered and stale ids pruned without touching
     * instrumentation, returning early when the shared counter is zero; otherwise
     * applyConfigurations runs.
     */
    public void updateConfigurations(CustomCacheConfiguration[] cacheConfigs, boolean isLightWeightUpdate) {
        int counter = AgentFlags.counter;
        if (isLightWeightUpdate) {
            // Collects every id seen so that updateConfigIds can drop MEMORY_STRUCTURE
            // registrations that are no longer present.
            Set<Long> enabledConfigs = new HashSet<Long>(cacheConfigs.length);
            for (CustomCacheConfiguration config : cacheConfigs) {
                long cacheConfigID = config.getId();
                enabledConfigs.add(cacheConfigID);
                POJOObjectConfiguration obj = config.getCacheObject();
                if (obj.isMethod() || obj.isConstructor()) {
                    // The enabled flag is passed twice and the entry is registered whether enabled
                    // or not.
                    ThresholdConfig.register(new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry(cacheConfigID, config.isEnabled(), config.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, config));
                    // With a zero counter, a method or constructor entry moves on to the next
                    // configuration without the static-field check.
                    if (counter == 0) {
                        continue;
                    }
                }
                if (obj.isStaticField()) {
                    ClassFieldDefinition field = obj.getClassField();
                    ThresholdConfig.registerStaticField(new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry(cacheConfigID, config.isEnabled(), config.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, config), field.getClassName(), field.getStaticFieldName());
                }
                // With a non-zero counter, the loop stops after the first configuration.
                if (counter != 0) {
                    break;
                }
            }

            ThresholdConfig.updateConfigIds(enabledConfigs, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            if (counter == 0) {
                return;
            }
        }
        applyConfigurations(cacheConfigs);
    }

    private void applyConfigurations(CustomCacheConfiguration[] cacheConfigs) {
        int counter = AgentFlags.counter;
        // Ids applied in this pass, later handed to updateConfigIds for pruning.
        Set<Long> appliedConfigIDs = new HashSet<Long>(cacheConfigs.length);
        try {
            // The session must be open before addBinding; commit below applies all bindings
            // together.
            bciSession.begin();
            StringBuilder staticFields = new StringBuilder(); {
                // Empty before the first enabled field and set to a separator after it, so two
                // enabled fields A.x and B.y give "A#x", the separator, then "B#y".
                String fieldSeparator = "";

                for (CustomCacheConfiguration config : cacheConfigs) {
                    long cacheConfigID = config.getId();
                    appliedConfigIDs.add(cacheConfigID);
                    POJOObjectConfiguration obj = config.getCacheObject();
                    if (obj.isMethod() || obj.isConstructor()) {
                        if (config.isEnabled()) {
                            // With a zero counter, methods get MethodCacheInterceptor and
                            // constructors get ConstructorCacheInterceptor.
                            Class newInterceptor = (obj.isMethod() || counter != 0 ? MethodCacheInterceptor.class : ConstructorCacheInterceptor.class);
                            POJOMethodDefinition methodSpec = obj.getPojoMethod();
                            String[] parameterTypes = methodSpec.getMethodParameterTypes();
                            // A null parameter-type array is passed as a null list rather than an
                            // empty one.
                            ClassInterceptionRule interceptor = new ClassInterceptionRule(methodSpec.getMatchType(), methodSpec.getClassName(),
                                    methodSpec.getMethodName(), parameterTypes == null ? null : java.util.Arrays.asList(parameterTypes), newInterceptor);
                            interceptor.setConfig(new CacheInterceptorConfig(obj.getIdentifyingName(),
                                    strings[2] , config.getId(), config));
                            bciSession.addBinding(interceptor);
                        }
                        // Registered even when disabled, so the entry still takes part in id
                        // pruning and lookups.
                        ThresholdConfig.register(new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry(cacheConfigID, config.isEnabled(), config.isEnabled(),
                                ConfigurationInfo.Type.MEMORY_STRUCTURE, config));

                        if (counter == 0) {
                            continue;
                        }
                    }
                    if (obj.isStaticField()) {
                        final ClassFieldDefinition field = obj.getClassField();
                        // Disabled fields are left out of the list passed to CacheMonitor but are
                        // still registered below.
                        if (config.isEnabled()) {
                            staticFields.append(fieldSeparator);
                            staticFields.append(field.getClassName()).
                                     append('#').append(field.getStaticFieldName());
                            fieldSeparator = strings[1];
                        }
                        ThresholdConfig.registerStaticField(new com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry(cacheConfigID, config.isEnabled(), config.isEnabled(),
                                ConfigurationInfo.Type.MEMORY_STRUCTURE, config), field.getClassName(), field.getStaticFieldName());
                    }
                    if (counter != 0) {
                        break;
                    }
                }
            }
            // If begin, addBinding or commit throws InstrumentationException, the static-field
            // list, id pruning and registry clearing below are all skipped and the error is only
            // logged.
            bciSession.commit();
            memoryService.setStaticFields(staticFields.toString());

            ThresholdConfig.updateConfigIds(appliedConfigIDs, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            // Clearing the registry drops earlier class-to-configuration bindings; the reporter
            // binds them again as objects are reported.
            ObjectMonitorService.getMonitorController().getCacheRegistry().clear();

        } catch (InstrumentationException e) {
            e.log(LOG, this.getClass().getSimpleName() + strings[0]);
        }

    }

    /**
     * Begins and commits a session with no new bindings, and logs any InstrumentationException.
     */
    public void refresh() {
        try {
            bciSession.begin();
            bciSession.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, this.getClass().getSimpleName() + strings[3]);
        }
    }

    public void startMonitoring() {
        memoryService.start();
    }

    public void stopMonitoring() {
        memoryService.stop();
    }

    static Logger getLogger() {
        return LOG;
    }

    // Decodes an XOR-obfuscated string.
    private static String decodeChars(char[] xored) {
        char[] newChars = new char[xored.length];
        for (int i = 0; i < newChars.length; i++) {
            // XORs each character with one of five keys chosen by i % 5 and interns the result.
            newChars[i] = (char)(xored[i] ^ ((i % 5 == 0) ? 86 : (i % 5 == 1) ? 70 : (i % 5 == 2) ? 47 : (i % 5 == 3) ? 30 : 47));
        }

        String s = new String(newChars);
        s=s.intern();
        return s;
    }
    private static char[] toXorChars(String s) {
        // Only a one-character array is XORed with 47 before decoding; longer or empty arrays pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 47;
        }
        return chars;
    }

}
