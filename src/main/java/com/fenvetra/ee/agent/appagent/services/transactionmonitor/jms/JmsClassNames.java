/*
 * Holds one shared, package-visible list of accessor method names, in the order they are tried;
 * the array here has length zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * The names the JMS classes are read under. {@link #accessorNames}: the accessor methods that hand out the JMS message
 * a provider's message holder wraps, tried in order by {@link ReflectiveJmsMessage}. The providers' names are hidden
 * like the product's other strings (README), so none is listed: a message is read through its own accessor.
 */
public class JmsClassNames {
    static final String[] accessorNames = new String[0];
}
