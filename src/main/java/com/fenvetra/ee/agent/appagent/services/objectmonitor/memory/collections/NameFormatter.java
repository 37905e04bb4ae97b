/*
 * Holds one static string constant naming a property; the private constructor keeps the class from
 * ever being instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * The name of the object monitor's property that starts collection monitoring again, for the log line of
 * MemoryCollectionRules.start(); it is one of the service's property names, which are hidden strings here (empty).
 */
final class NameFormatter {

    static final String propertyName = "";

    private NameFormatter() {
    }
}
