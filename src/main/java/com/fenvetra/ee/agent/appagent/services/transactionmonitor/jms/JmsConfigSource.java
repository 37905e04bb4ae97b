/*
 * Picks the JMS naming scheme for a naming-scheme type string. Each scheme is created once per
 * source and handed out on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

/**
 * The naming schemes of JMS business transactions: after a message property, after a value of a map message, or,
 * by default, after the message's kind and destination.
 */
class JmsConfigSource implements ConfigSource {
    /** The naming scheme type that names a transaction after a message property. */
    static final String PROPERTY = "property";
    /** The naming scheme type that names a transaction after a value of a map message. */
    static final String MAP_VALUE = "map";
    private final NamingScheme propertyNames = new JmsMessageValueResolver();
    private final NamingScheme mapValueNames = new JmsMapValueMatcher();
    private final NamingScheme kindNames = new JmsRuleKindMatcher();

    @Override
    public NamingScheme getNamingScheme(String namingSchemeType) {
        // The constant-first equals lets a null type fall through to the default instead of
        // throwing. The match is case-sensitive: "property" gives the property scheme and "map"
        // gives the map-value scheme, while null, "Property" or any other string gives the
        // kind-and-destination scheme.
        if (PROPERTY.equals(namingSchemeType)) {
            return propertyNames;
        }
        return MAP_VALUE.equals(namingSchemeType) ? mapValueNames : kindNames;
    }
}
