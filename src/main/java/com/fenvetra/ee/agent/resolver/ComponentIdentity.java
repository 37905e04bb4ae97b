/*
 * Holds a node's names. The application name and two flags are fixed at construction, while the
 * component name, node name and resolver status are volatile and settable, so a resolver can fill
 * them in later and other threads see the new value. The registration type depends on no field.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * The names a node registers under: application, component (tier) and node, with how they were found.
 */
public class ComponentIdentity {

    private final String applicationName;
    private volatile String componentName;
    private volatile String nodeName;
    private final boolean selfService;
    private final boolean componentNameGenerated;
    /**
     * Null until setResolverStatus is called.
     */
    private volatile ResolverStatus resolverStatus;

    /** An identity named by the agent's settings or by the controller: the names are taken as given. */
    public ComponentIdentity(String applicationName, String componentName, String nodeName, boolean selfService) {
        this(applicationName, componentName, nodeName, selfService, false);
    }

    /**
     * Package-private, so only code in this package can mark the component name as generated; the
     * public constructor always passes false.
     */
    ComponentIdentity(String applicationName, String componentName, String nodeName, boolean selfService,
                      boolean componentNameGenerated) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.selfService = selfService;
        this.componentNameGenerated = componentNameGenerated;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Stores whatever it is given, including null or empty, which clears a known node name.
     */
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /** Whether the node's name was discovered by the agent itself rather than given. */
    public boolean isSelfService() {
        return selfService;
    }

    /** Whether the component (tier) name is the agent's fallback rather than a given one. */
    public boolean isComponentNameGenerated() {
        return componentNameGenerated;
    }

    /** Whether the node registers as that kind of agent: this agent's nodes are application agents. */
    public boolean isAgentType(AgentType type) {
        // True for APP_AGENT only; null and every other type give false.
        return type == AgentType.APP_AGENT;
    }

    /** The kind of agent the node registers as. */
    public AgentType getRegistrationType() {
        return AgentType.APP_AGENT;
    }

    public ResolverStatus getResolverStatus() {
        return resolverStatus;
    }

    public void setResolverStatus(ResolverStatus resolverStatus) {
        this.resolverStatus = resolverStatus;
    }

    @Override
    public String toString() {
        // Unset parts print as "null", for example "app/tier/null" before the node name is known.
        return applicationName + '/' + componentName + '/' + nodeName;
    }
}
