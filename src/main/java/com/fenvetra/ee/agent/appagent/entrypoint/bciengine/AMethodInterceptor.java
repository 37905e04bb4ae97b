/*
 * Base of every interceptor the dispatcher runs: subclasses supply begin and end callbacks, a
 * name, a description and, optionally, a priority. Each instance also remembers the methods it
 * failed on. trackCallBack records the method and its class in two concurrent sets and asks the
 * dispatcher to drop this instance from the site. isSuppressed and the two getters read those sets
 * back.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interceptor that the engine calls at the start and at the end of each method that a binding of it matches,
 * with one MethodExecutionEnvironment for the call.
 * Loaded from the boot class path, beside the dispatcher.
 */
public abstract class AMethodInterceptor {

    public abstract void onMethodBegin(MethodExecutionEnvironment env);

    public abstract void onMethodEnd(MethodExecutionEnvironment env);

    public abstract String getName();

    public abstract String getDescription();

    /** Interceptors of one method run in ascending priority at its start and in the reverse order at its end. */
    public int getPriority() {
        // The dispatcher sorts a site's interceptors by descending priority, so 1000 begins after
        // any higher value and ends before it.
        return 1000;
    }

    /**
     * Keys join the class, '.', the method name and the descriptor: com.Foo, bar and (I)V give
     * com.Foo.bar(I)V.
     */
    private final Set<String> suppressedMethods = ConcurrentHashMap.newKeySet();

    private final Set<String> suppressedClasses = ConcurrentHashMap.newKeySet();

    /** Whether this interceptor was taken off the method (its class, name and descriptor) after failing on it. */
    public boolean isSuppressed(String className, String methodName, String signature) {
        return suppressedMethods.contains(className + '.' + methodName + signature);
    }

    /** Takes this interceptor off a site whose calls it failed on; it stays off the method when its class is woven again. */
    public void trackCallBack(String className, String methodName, String signature, int siteId) {
        suppressedMethods.add(className + '.' + methodName + signature);
        suppressedClasses.add(className);
        BaseMethodInterceptorDelegatorBoot.unbindInterceptor(siteId, this);
    }

    /** The classes this interceptor was taken off a method of. */
    public String[] getUnsafeClasses() {
        return suppressedClasses.toArray(new String[0]);
    }

    /** The methods ("class.method" and descriptor) this interceptor was taken off. */
    public List<String> getEntryPointSignatures() {
        return new ArrayList<String>(suppressedMethods);
    }
}
