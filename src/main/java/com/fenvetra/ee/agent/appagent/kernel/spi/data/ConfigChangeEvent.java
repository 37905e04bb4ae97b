/*
 * getType tells how to read getData; the element is also given directly, and XML is the only type.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import org.w3c.dom.Element;

/**
 * A service's XML configuration element, as read from the agent's XML file.
 */
public interface ConfigChangeEvent {

    ServiceConfigDataTypes getType();

    Object getData();

    Element getConfigElement();
}
