/*
 * Keeps one process-wide instance, created when the class loads. It holds the resolved controller
 * configuration in a volatile field, so a value set by one thread is seen by the others.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.ResolvedConfig;

import javax.net.ssl.SSLContext;
import java.security.NoSuchAlgorithmException;

/**
 * Agent-wide state that outlives a single service: the resolved controller and node identity, and whether this JVM
 * can open SSL connections to the controller.
 */
public final class AgentHolder {

    private static final AgentHolder INSTANCE = new AgentHolder();

    private volatile ResolvedConfig resolvedConfig;

    private AgentHolder() {
    }

    public static AgentHolder getInstance() {
        return INSTANCE;
    }

    public void setResolvedConfig(ResolvedConfig resolvedConfig) {
        this.resolvedConfig = resolvedConfig;
    }

    /** Whether the JVM provides a default SSL context. */
    public boolean isSslSupported() {
        try {
            // When the JVM has no default SSL context, getDefault throws NoSuchAlgorithmException,
            // which is read here as no SSL support.
            return SSLContext.getDefault() != null;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
