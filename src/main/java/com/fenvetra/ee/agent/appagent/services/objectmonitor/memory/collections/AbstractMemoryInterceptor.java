/*
 * Funnels every woven method start into the subclass's intercept, skipping calls that have no
 * invoked object; onMethodEnd does nothing. Name and description come from the concrete class, so
 * each subclass reports its own simple and full class name without overriding them.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import org.apache.log4j.Logger;

/**
 * Base of the object monitor's interceptors: they act when the woven method begins, on the invoked object, and
 * need nothing at its end. The site id tells a subclass which binding (e.g. which counted class) it runs for.
 */
public abstract class AbstractMemoryInterceptor extends AFastMethodInterceptor {

    private static final Logger log = Logger.getLogger(AbstractMemoryInterceptor.class.getName());

    protected abstract Object intercept(Object invokedObject, String className, String methodName, Object[] params,
                                        int siteId);

    /** Called when the woven method is the one a subclass targets (e.g. the counted class's constructor). */
    protected void onTargetMethod() {
        // Checked first so the message is not built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(getName() + ": target method intercepted");
        }
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getClass().getName();
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int siteId) {
        // Because of this check, subclasses never receive a null invoked object.
        if (invokedObject == null) {
            return null;
        }
        // The subclass's result becomes the begin state handed back to the engine; every subclass
        // shown returns null.
        return intercept(invokedObject, className, methodName, paramValues, siteId);
    }

    /** Not called: shouldCallOnMethodEnd() is false for these interceptors. */
    public void onMethodEnd(Object beginState, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
    }
}
