/*
 * Pairs the two objects by reference, so a node name set on the identity later is seen through
 * this holder too.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * The result of a resolution, kept for the whole agent: the controller and the node's identity.
 */
public class ResolvedConfig {

    private final ControllerInfo controllerInfo;
    private final ComponentIdentity identity;

    public ResolvedConfig(ControllerInfo controllerInfo, ComponentIdentity identity) {
        this.controllerInfo = controllerInfo;
        this.identity = identity;
    }
}
