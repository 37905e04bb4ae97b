package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marks a class whose names are looked up by reflection or through JMX.
 */
public interface DoNotObfuscate {
}
