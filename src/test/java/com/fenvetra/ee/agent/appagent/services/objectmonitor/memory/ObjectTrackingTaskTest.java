/*
 * Exercises the object monitor service, started inside a fresh kernel in most tests. The tests
 * check that a recorded collection gets its controller id only when the tracking task runs, and
 * that enabling a cache configuration binds get and set interceptors which disabling removes. They
 * also check that the age task waits for its interval, that a stopped collection monitor stays
 * idle after resume, and that an instance-count filter's patterns match the classes given. Each
 * test that boots a kernel stops it in finally. The threshold registration and the count limit are
 * reset there too. startObjectMonitor holds the registration and start steps those tests share.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionType;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassFilter;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The object monitor's tracking task registers the objects handed to it with the controller, which gives each an id. */
class ObjectTrackingTaskTest {

    @Test
    void aWatchedCollectionIsRegisteredWithTheControllerByTheTrackingTask() throws Exception {
        KernelFixture agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        try {
            // The memory service is a static of ObjectMonitorService, read only after the service
            // has been started and told that all services are up.
            startObjectMonitor(agent).notifyAllServicesStarted();
            ObjectMemoryMonitor2 monitor = ObjectMonitorService.getMemoryService();

            // a static field's collection, as the monitor's field watcher hands it on
            List<String> orders = new ArrayList<String>(Arrays.asList("a", "b", "c"));
            // Recorded under the name Shop.orders as a COLLECTIONS entry; until registered it has
            // no entry in the monitor's name-to-id map.
            monitor.addRecord(new CachedObjectInfo(orders, "Shop.orders", "Shop.orders", "Shop",
                    new HashMap<String, String>(), ApplicationDiagnosticDataType.COLLECTIONS, 0L, null, CollectionType.COLLECTION));
            assertNull(ObjectMemoryMonitor2.getIdsByName(monitor).get("Shop.orders"), "not registered before the task runs");

            // The monitor fills both roles the task takes; one synchronous run registers the
            // record and stores the id that comes back.
            new ObjectTrackingTask(monitor, monitor).run();
            ComponentDescriptor registered = ObjectMemoryMonitor2.getIdsByName(monitor).get("Shop.orders");
            // On failure the message lists the PatchRequestImpl messages the controller received,
            // showing what registration sent.
            assertNotNull(registered, "registered: " + agent.controller.received("PatchRequestImpl"));
            // The id leads back to the very list that was recorded, not a copy.
            assertSame(orders, monitor.findRecord(registered.getId()).getObject());
        } finally {
            agent.stop();
        }
    }

    @Test
    void enablingACachesMonitoringBindsItsGetAndSetMethodsAndDisablingUnbindsThem() throws Exception {
        KernelFixture agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        try {
            LifeCycleManager lifeCycle = startObjectMonitor(agent);
            // The instrumentation engine is fetched from the service context so its interceptor
            // registry can be counted.
            InstrumentationContext engine = (InstrumentationContext) lifeCycle.getServiceContext()
                    .getService(InstrumentationContext.class);

            // a cache configuration whose get and set methods are on shop.Cache, known to the monitor by key 7
            final POJOMethodDefinition get = method("shop.Cache", "lookup");
            final POJOMethodDefinition set = method("shop.Cache", "store");
            // Registered as a MEMORY_STRUCTURE entry with id 42, carrying one get method and one
            // set method.
            ThresholdConfig.register(new ConfigEntry(42L, true, true, ConfigurationInfo.Type.MEMORY_STRUCTURE,
                    new CustomCacheConfiguration() {
                        public POJOMethodDefinition[] getGetFromCacheMethods() { return new POJOMethodDefinition[]{get}; }
                        public POJOMethodDefinition[] getSetToCacheMethods() { return new POJOMethodDefinition[]{set}; }
                    }));
            // Maps key 7 to descriptor 42, linking the key that enable and disable take to the
            // registered configuration.
            ObjectMemoryMonitor2.getIdsByKey(ObjectMonitorService.getMemoryService()).put(7L, new ComponentDescriptor(42L));
            CacheInterceptorConfigurer cacheRegistry = ObjectMonitorService.getMonitorController().getCacheRegistry();

            // Enabling key 7 must add two bindings, one GetFromCacheInterceptor and one
            // SetToCacheInterceptor, and disabling must remove both, back to zero.
            cacheRegistry.enable(Collections.singleton(7L));
            assertEquals(2, cacheBindings(engine), "bound on enable: " + engine.getInterceptorRegistry().getAllBindings());
            cacheRegistry.disable(Collections.singleton(7L));
            assertEquals(0, cacheBindings(engine), "unbound on disable: " + engine.getInterceptorRegistry().getAllBindings());
        } finally {
            // Clears every MEMORY_STRUCTURE id so the static registration of 42 does not reach
            // later tests.
            ThresholdConfig.updateConfigIds(Collections.<Long>emptySet(), ConfigurationInfo.Type.MEMORY_STRUCTURE);
            agent.stop();
        }
    }

    @Test
    void theAgeTaskFirstRunsAfterTheConfiguredIntervalNotAfterTheCollectionCountLimit() throws Exception {
        KernelFixture agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // The static limit is saved so that finally can put it back.
        int countLimit = MemoryMonitor.countLimit;
        try {
            LifeCycleManager lifeCycle = startObjectMonitor(agent);
            // With a limit of 0, a task driven by the count would run at once; the test shows it
            // still waits for the interval.
            MemoryMonitor.countLimit = 0;   // the collection monitor's count limit, set by a property of its own
            ObjectMonitorTask task = new ObjectMonitorTask(lifeCycle.getServiceContext(), new HashMap<String, String>());
            task.track(7L);
            final CountDownLatch ran = new CountDownLatch(1);
            // The attached task only counts the latch down; null is its whole result.
            task.attach(() -> {
                ran.countDown();
                return null;
            });
            // After 2 seconds the latch must still be at 1, because the first run is due only
            // after the interval.
            assertFalse(ran.await(2, TimeUnit.SECONDS), "the ages are first applied after the 30-minute interval");
        } finally {
            MemoryMonitor.countLimit = countLimit;
            agent.stop();
        }
    }

    @Test
    void collectionMonitoringStoppedAndThenResumedStaysStopped() throws Exception {
        KernelFixture agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        try {
            startObjectMonitor(agent).notifyAllServicesStarted();
            // start, stop, then resume: the resume must not undo the stop.
            MemoryMonitor.start();
            MemoryMonitor.stop();
            MemoryMonitor.resume();   // the agent enabled again
            // A new list handed in after resume must leave the idle flag set.
            MemoryMonitor.trackObject(new ArrayList<String>());
            assertTrue(MemoryMonitor.idle.get(), "a stopped monitor tracks nothing");
        } finally {
            agent.stop();
        }
    }

    @Test
    void anInstanceCountFilterSelectsTheClassesItIsGiven() {
        // Include prefix shop. and exclude pattern shop.internal.*; the two 20 arguments play no
        // part in these checks.
        ClassFilter filter = new ClassFilter(20, 20, Collections.singleton("shop."), Collections.singleton("shop.internal.*"));
        // The prefix matches shop.Cart but not billing.Invoice, and the exclude pattern matches a
        // class under shop.internal. Each failure prints the compiled pattern.
        assertTrue(filter.getIncludePattern().matcher("shop.Cart").matches(), "included: " + filter.getIncludePattern());
        assertFalse(filter.getIncludePattern().matcher("billing.Invoice").matches());
        assertTrue(filter.getExcludePattern().matcher("shop.internal.Cache").matches(), "excluded: " + filter.getExcludePattern());
    }

    /** Starts the object monitor as the kernel starts a listed service. */
    private static LifeCycleManager startObjectMonitor(KernelFixture agent) throws Exception {
        // Registered with empty dependency sets and null extras, then started alone. The
        // life-cycle manager is returned for tests that need its service context.
        ServiceConfigRegistry registry = (ServiceConfigRegistry) agent.kernel.getConfigManager().getServiceBootstapInfo();
        registry.addEnabledService("objectmonitor", ObjectMonitorService.class.getName(), new HashSet<String>(),
                new HashSet<String>(), null, null, null, null);
        LifeCycleManager lifeCycle = (LifeCycleManager) agent.kernel.getLifeCycleManager();
        lifeCycle.startServices(Arrays.asList("objectmonitor"));
        return lifeCycle;
    }

    /**
     * An anonymous subclass supplies the method name through its getter, while the class name goes
     * through the setter.
     */
    private static POJOMethodDefinition method(String className, final String methodName) {
        POJOMethodDefinition def = new POJOMethodDefinition() {
            public String getMethodName() { return methodName; }
        };
        def.setClassName(className);
        return def;
    }

    /**
     * Counts only bindings whose interceptor class is exactly one of the two cache interceptors;
     * other bindings in the engine are ignored, so the result reflects this test's cache alone.
     */
    private static int cacheBindings(InstrumentationContext engine) {
        int count = 0;
        for (InterceptorBinding binding : engine.getInterceptorRegistry().getAllBindings()) {
            if (binding.getInterceptorClass() == GetFromCacheInterceptor.class
                    || binding.getInterceptorClass() == SetToCacheInterceptor.class) {
                count++;
            }
        }
        return count;
    }
}
