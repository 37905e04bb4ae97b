/*
 * The service's own jars and the shared jars are given as path strings, the properties as string
 * pairs, and the XML element wrapped in a ConfigChangeEvent.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/**
 * A service's configuration as the kernel hands it to the service: the class to load, where its jars are, its
 * properties and its XML element.
 */
public interface ConfigData {

    String getClassName();

    String getLibPath();

    String getSharedLibPath();

    Map<String, String> getProperties();

    ConfigChangeEvent getServiceConfig();
}
