/*
 * Works out, on each call, which entry point types have a name that also appears in
 * ServiceEndpointType.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.ArrayList;
import java.util.List;

/** The entry point types whose handlers detect service endpoints: those that have a {@link ServiceEndpointType}. */
public final class ServiceEndpointTypes {

    private ServiceEndpointTypes() {
    }

    public static List<TransactionEntryPointType> getSupportedTypes() {
        List<TransactionEntryPointType> types = new ArrayList<TransactionEntryPointType>();
        // The result follows TransactionEntryPointType's declaration order, and a name found in
        // only one enum is left out. A new list is built on every call, so callers may change it.
        for (TransactionEntryPointType type : TransactionEntryPointType.values()) {
            for (ServiceEndpointType endpointType : ServiceEndpointType.values()) {
                if (endpointType.name().equals(type.name())) {
                    types.add(type);
                }
            }
        }
        return types;
    }
}
