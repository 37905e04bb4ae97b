/*
 * Filled by reflection when a discovery request is decoded; it has no setter.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.Map;

/** The parameter of a business-transaction discovery session: the match-point configuration of each entry type. */
public class TransientBTDiscoveryConfig implements ITransientOperationParameters {

    /**
     * Keys arrive as enum names and are parsed with Enum.valueOf, so one unknown name makes the
     * whole config decode as null.
     */
    private Map<TransactionEntryPointType, TransactionMatchPointConfig> configMap;

    public Map getConfigMap() {
        return configMap;
    }
}
