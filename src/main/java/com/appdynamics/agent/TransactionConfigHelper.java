/*
 * Copies one entry point type's match point config onto a TransactionConfig builder. The type name
 * and enabled flag are always set, discovery and naming only when the config has them, and then
 * one CustomMatch is added per custom definition. The naming properties and custom matches are
 * appended to the builder's repeated fields. Calling this twice on the same builder therefore adds
 * them twice, while the scalar fields are simply overwritten.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Puts the controller's business transaction detection config of one entry point type into the transaction config
 * a language agent gets: whether detection is on, how discovered transactions are named, and the custom matches.
 */
public final class TransactionConfigHelper {
    private TransactionConfigHelper() {
    }

    public static void applyMatchPointConfig(PHPAgentProtobufs.TransactionConfig.Builder builder,
                                             TransactionMatchPointConfig config) {
        // The entry point type travels as its enum constant name, so a config with no type fails
        // here with a NullPointerException.
        builder.setEntryPointType(config.getEntryPointType().name()).setEnabled(config.isEnabled());
        MatchPointDiscoveryConfig discovery = config.getDiscoveryConfig();
        // With no discovery config, the discovery, naming scheme and naming properties fields stay
        // as the builder had them.
        if (discovery != null) {
            builder.setDiscoveryEnabled(discovery.isEnabled());
            DiscoveryNamingConfig naming = discovery.getNamingConfig();
            if (naming != null) {
                builder.setNamingSchemeType(naming.getNamingSchemeType());
                // A null property list is skipped. Protobuf setters reject null strings, so a
                // property with a null name or value makes the whole call throw.
                if (naming.getProperties() != null) {
                    for (NameValuePair property : naming.getProperties()) {
                        builder.addNamingProperties(Common.NameValuePair.newBuilder()
                                .setName(property.getName()).setValue(property.getValue()));
                    }
                }
            }
        }
        // Unlike the naming properties, the custom definitions are not checked for null, so the
        // config must supply a list, possibly empty. Each definition's id, name and business
        // transaction name become one CustomMatch, in list order.
        for (CustomMatchPointDefinition definition : config.getCustomDefinitions()) {
            builder.addCustomMatches(PHPAgentProtobufs.TransactionConfig.CustomMatch.newBuilder()
                    .setId(definition.getId())
                    .setName(definition.getName())
                    .setBtName(definition.getBusinessTransactionName()));
        }
    }
}
