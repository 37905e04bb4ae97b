/*
 * Holds the lookup tables for the display names of JMS message classes: a list of keys to search a
 * class name for, and a map from each key to its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The names JMS message classes are shown under ({@link JmsDestinationNames#resolve}): a class name that contains one
 * of {@link #destinationKeys} gets that key's name in {@link #destinationNames}. The provider names are hidden (README),
 * so there are none and every class gets the default name.
 */
final class JmsNameRules {
    /**
     * Both are the immutable empty collections, so adding to either throws
     * UnsupportedOperationException.
     */
    static final List<String> destinationKeys = Collections.emptyList();
    static final Map<String, String> destinationNames = Collections.emptyMap();

    private JmsNameRules() {
    }
}
