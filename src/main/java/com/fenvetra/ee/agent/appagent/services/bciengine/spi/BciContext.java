/*
 * A value pairing a call site with the listener to notify; equality covers both, so two contexts
 * with the same site and listener count as the same registration.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A listener's registration with the engine: the listener is told of each class the call site matches, with this
 * context. The engine's own events carry a context without a site.
 */
public final class BciContext {

    private final CallSite site;
    private final BciEventListener listener;

    public BciContext() {
        // Both parts null, which is the shape the engine's own events carry.
        this(null, null);
    }

    public BciContext(CallSite site, BciEventListener listener) {
        this.site = site;
        this.listener = listener;
    }

    public CallSite getSite() {
        return site;
    }

    public BciEventListener getListener() {
        return listener;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BciContext)) {
            return false;
        }
        BciContext other = (BciContext) o;
        // A null site equals only a null site, and listeners compare by their own equals.
        return (site == null ? other.site == null : site.equals(other.site)) && java.util.Objects.equals(listener, other.listener);
    }

    @Override
    public int hashCode() {
        // Hashes only the site, which stays consistent with equals because equal contexts have
        // equal sites; registrations of one site with different listeners share a hash.
        return site == null ? 0 : site.hashCode();
    }
}
