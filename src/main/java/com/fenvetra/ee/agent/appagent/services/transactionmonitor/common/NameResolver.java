/*
 * Picks a backend's display name from its identity: the first non-empty of name, URL and host,
 * with a port appended only to a host. A null identity, or one with none of the three set, yields
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The name an exit call's backend gets from what identifies it: the name it was given, else its URL, else its host
 * and port.
 */
public final class NameResolver {

    private NameResolver() {
    }

    public static String resolve(ExitCallIdentity identity) {
        if (identity == null) {
            return null;
        }
        if (identity.getName() != null && !identity.getName().isEmpty()) {
            return identity.getName();
        }
        if (identity.getUrl() != null && !identity.getUrl().isEmpty()) {
            return identity.getUrl();
        }
        if (identity.getHost() != null && !identity.getHost().isEmpty()) {
            // For example, an empty name, a null URL, host "db" and port "5432" give "db:5432";
            // the same host with an empty or null port gives "db".
            return identity.getPort() != null && !identity.getPort().isEmpty()
                    ? identity.getHost() + ':' + identity.getPort() : identity.getHost();
        }
        return null;
    }
}
