/*
 * Builds and unpacks the names exit-call statistics are recorded under: qualify wraps a backend id
 * in braces, extractId takes the text between the first '{' and the next '}', and getAgentName
 * reads the agent type from the shared AgentContext instance.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

/**
 * Identities the exit-call statistics are recorded under. A backend that is not yet resolved to a component is
 * named by its id in braces ("{id}"); a resolved component is named by its plain id.
 */
public final class AgentIdentity {

    private AgentIdentity() {
    }

    /** The identity of a backend id: the id in braces, unless it already is one. */
    public static String qualify(String backendId) {
        // A string already starting with '{' counts as qualified, so applying qualify twice gives
        // the same result.
        if (backendId == null || backendId.startsWith("{")) {
            return backendId;
        }
        return "{" + backendId + "}";
    }

    /** The id inside a braced identity; any other string is returned as it is. */
    public static String extractId(String identity) {
        int start = identity.indexOf('{');
        // Example: "db{42}x" gives "42"; "{42" has no closing brace and is returned whole.
        int end = identity.indexOf('}', start + 1);
        if (start < 0 || end < 0) {
            return identity;
        }
        return identity.substring(start + 1, end);
    }

    /** The name of this agent (its type), under which its own calls are recorded; null before the agent starts. */
    public static String getAgentName() {
        AgentContext context = AgentContext.getInstance();
        return context != null ? context.getAgentTypeName() : null;
    }
}
