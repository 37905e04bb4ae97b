/*
 * Wraps one service's configuration element, read from the agent's XML, and reports its data type
 * as XML. The element comes from the constructor or from a later call to parse; both getters
 * return that same element.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import org.w3c.dom.Element;

/**
 * A service's XML configuration element from the agent's XML file.
 */
public class ConfigChangeEventImpl implements ConfigChangeEvent {

    private Element element;

    /**
     * Leaves the element null until parse is called.
     */
    public ConfigChangeEventImpl() {
    }

    public ConfigChangeEventImpl(Element element) {
        parse(element);
    }

    public void parse(Element element) {
        this.element = element;
    }

    public ServiceConfigDataTypes getType() {
        return ServiceConfigDataTypes.XML;
    }

    public Object getData() {
        return element;
    }

    public Element getConfigElement() {
        return element;
    }
}
