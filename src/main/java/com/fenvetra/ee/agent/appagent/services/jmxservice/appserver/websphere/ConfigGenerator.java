/*
 * All the work happens in generate, which takes no input and returns nothing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * A tool that writes the JMX metric configuration of an application server.
 */
public interface ConfigGenerator {

    void generate();
}
