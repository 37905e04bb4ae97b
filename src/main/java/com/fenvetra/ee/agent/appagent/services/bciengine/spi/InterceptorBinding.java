/*
 * Mutable pairing of a match rule with an interceptor class, carrying optional per-binding
 * settings that the engine and configurators read: a config handle, a type label, call limits, a
 * rate limiter, a class-set name and the retransform and optional flags. Only the rule and the
 * interceptor class take part in equals and hashCode, so bindings that differ only in their
 * settings are the same binding to any set or map that holds them. clone gives the copy its own
 * rule object with its own lists.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.FullBciEngine;

import java.util.Objects;

/**
 * Binds an interceptor class to the methods a match rule selects, with an optional configuration handle that the
 * interceptor reads back at run time. Two bindings are equal when their rules and interceptor classes are.
 */
public class InterceptorBinding implements Cloneable {

    /**
     * Not final because setMatchCriteria can swap it; it feeds equals and hashCode, so change it
     * only while the binding is outside any hash-based collection.
     */
    private MatchCriteria2 matchCriteria;
    private final Class<?> interceptorClass;
    private InterceptorHandle handle;
    private String type;
    private boolean retransform;
    private boolean optional;
    /**
     * Held by reference, so the configurator's later setter calls on the same CallLimits reach
     * this binding without setting it again.
     */
    private CallLimits callLimits;
    private InvocationRateLimiter rateLimiter;
    private String dynamicPropertyName;

    public InterceptorBinding(MatchCriteria2 matchCriteria, Class<?> interceptorClass) {
        this.matchCriteria = matchCriteria;
        this.interceptorClass = interceptorClass;
    }

    /** The same, asking (retransform true) for the loaded classes it matches to be retransformed when committed. */
    public InterceptorBinding(MatchCriteria2 matchCriteria, Class<?> interceptorClass, boolean retransform) {
        this(matchCriteria, interceptorClass);
        // markRetransform can also set the flag later; nothing in this class clears it once set.
        this.retransform = retransform;
    }

    public MatchCriteria2 getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria2 matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public Class<?> getInterceptorClass() {
        return interceptorClass;
    }

    /** The one instance of the interceptor class, which the engine binds to the sites of this binding. */
    public AMethodInterceptor getInterceptor() {
        // Looked up through FullBciEngine on each call rather than stored, so the binding itself
        // holds no interceptor instance.
        return FullBciEngine.interceptorFor(interceptorClass);
    }

    public InterceptorHandle getHandle() {
        return handle;
    }

    /**
     * The handle is not part of equals, so replacing it leaves the binding's identity unchanged.
     */
    public void setConfig(InterceptorHandle handle) {
        this.handle = handle;
    }

    /** The call-graph limits of the transactions the binding's interceptor begins (custom demarcations). */
    public void setCallLimits(CallLimits callLimits) {
        this.callLimits = callLimits;
    }

    /** How often the binding's interceptor may begin (Spring bean entries). */
    public void setRateLimiter(InvocationRateLimiter rateLimiter) {
        // Held by reference, so changes to maxCount and timeThreshold apply here at once, and
        // every call through this binding counts against one shared window.
        this.rateLimiter = rateLimiter;
    }

    public InvocationRateLimiter getRateLimiter() {
        return rateLimiter;
    }

    /**
     * Names the class set this binding reports: each class the engine binds it to is handed to the listeners of
     * that name (InstrumentationContext.getClassSetRegistry()), which may then bind the class by its exact name.
     */
    public void setDynamicPropertyName(String dynamicPropertyName) {
        this.dynamicPropertyName = dynamicPropertyName;
    }

    public String getDynamicPropertyName() {
        return dynamicPropertyName;
    }

    /** A name for what the binding's interceptor records at its sites (a statement kind, a label). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Asks for the classes already loaded that this binding matches to be retransformed when it is committed. */
    public void markRetransform() {
        retransform = true;
    }

    public boolean isRetransform() {
        return retransform;
    }

    /** Leaves the classes already loaded as they are: the binding weaves only the classes that load from now on. */
    public void markOptional() {
        // Once set, the flag is never cleared by this class.
        optional = true;
    }

    public boolean isOptional() {
        return optional;
    }

    public InterceptorBinding clone() throws CloneNotSupportedException {
        // Object.clone copies every field by reference, so the copy shares the handle, the limits
        // and the rate limiter with the original.
        InterceptorBinding copy = (InterceptorBinding) super.clone();
        // Replaced with a copy so rule edits made on the copy stay separate; a null rule throws
        // here.
        copy.matchCriteria = matchCriteria.clone();
        return copy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof InterceptorBinding)) {
            return false;
        }
        InterceptorBinding b = (InterceptorBinding) o;
        // Interceptor classes compare by identity, so the same class name loaded by two loaders
        // counts as two different bindings.
        return interceptorClass == b.interceptorClass && Objects.equals(matchCriteria, b.matchCriteria);
    }

    public int hashCode() {
        // Hashes the class name rather than the Class, which stays consistent with equals because
        // identical classes have equal names.
        return Objects.hash(matchCriteria, interceptorClass.getName());
    }

    public String toString() {
        // Prints something like "a.TimerInterceptor <- ClassMatchRule[...]".
        return interceptorClass.getName() + " <- " + matchCriteria;
    }
}
