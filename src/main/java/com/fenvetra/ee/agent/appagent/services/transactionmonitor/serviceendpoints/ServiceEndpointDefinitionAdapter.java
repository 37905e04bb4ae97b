/*
 * Adapts a controller endpoint definition into a CustomMatchPointDefinition by copying its name,
 * match rule and entry point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * A service endpoint definition from the controller as a custom match point, so that the match point selector can
 * match it against a request like any other: its name is the endpoint's name.
 */
public class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition {

    public ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition definition) {
        // The endpoint's name becomes the match point name, so MatchPointComparator orders adapted
        // definitions by endpoint name.
        super(definition.getName(), definition.getMatchPointRule());
        setEntryPointType(definition.getEntryPointType());
    }
}
