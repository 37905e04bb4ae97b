/*
 * Tracks custom caches. At the end of a woven constructor or factory call, the subclass picks the
 * cache, either the invoked object or the return value. onMethodEnd then passes it to the memory
 * service's trackObject with the call's site id and the MEMORY data type. onMethodBegin keeps no
 * state, so all the work happens at method end.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Base of the interceptors bound to what creates a custom cache (a constructor or a factory method): at the end
 * of the call, the cache object is handed to the object store, which names and registers it by the binding's
 * CacheInterceptorConfig.
 */
abstract class CacheObjectInterceptor extends AFastMethodInterceptor {

    /** The cache object the call created. */
    protected abstract Object cacheObject(Object invokedObject, Object returnValue);

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int siteId) {
        // No begin state is needed; onMethodEnd receives this null as beginState and ignores it.
        return null;
    }

    public void onMethodEnd(Object beginState, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        // The subclass's choice runs even when the call threw; its result is used only if the
        // checks below pass.
        Object cache = cacheObject(invokedObject, returnValue);
        // Nothing is tracked when the call threw, when the chosen object is null (e.g. a factory
        // that returned null), or while the memory service is absent.
        if (thrownException == null && cache != null && ObjectMonitorService.getMemoryService() != null) {
            ObjectMonitorService.getMemoryService().trackObject(cache, siteId, ApplicationDiagnosticDataType.MEMORY);
        }
    }

    public boolean shouldCallOnMethodEnd() {
        // Must stay true, or onMethodEnd is never reached and no cache is tracked.
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        // MethodCacheInterceptor reads the cache from returnValue, so factory bindings need this
        // to be true.
        return true;
    }

    public int getInterceptorId() {
        // Shares the COLLECTION_MONITOR id with the collection-monitor interceptors.
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getClass().getName();
    }
}
