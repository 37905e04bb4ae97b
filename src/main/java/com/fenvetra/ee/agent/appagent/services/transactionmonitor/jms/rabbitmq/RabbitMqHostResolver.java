/*
 * Turns a connection object into the text form of its broker's IP address, or null whenever that
 * cannot be read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.net.InetAddress;

/**
 * The broker host of an AMQP client connection (its getAddress()), read by reflection as the client classes are the
 * application's.
 */
final class RabbitMqHostResolver {
    private RabbitMqHostResolver() {
    }

    static String resolveHost(Object connection) {
        if (connection == null) {
            return null;
        }
        try {
            Object address = ReflectionUtil.invokeMethod(connection, "getAddress");
            // Any other return value, including null, gives null. getHostAddress gives the numeric
            // address text, not a host name.
            return address instanceof InetAddress ? ((InetAddress) address).getHostAddress() : null;
        } catch (ReflectionException2 e) {
            return null;
        }
    }
}
