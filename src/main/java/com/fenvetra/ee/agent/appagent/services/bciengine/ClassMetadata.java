/*
 * Pairs an entry's class name with its DOM element. Both are set once, and the getter hands out
 * the element itself, so every holder sees the same node. toString shows only the name, as in
 * ClassMetadata[com.x.Foo].
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import org.w3c.dom.Element;

/**
 * What a class list says of one class to instrument: the class's name and the XML element with its settings. A
 * binding made from the list carries it as its handle until the interceptor's own configuration (a data gatherer,
 * a debug point, a split rule...) is made from it.
 */
public class ClassMetadata implements InterceptorHandle {

    private final String name;
    private final Element rootElement;

    public ClassMetadata(String name, Element rootElement) {
        this.name = name;
        this.rootElement = rootElement;
    }

    public String getName() {
        return name;
    }

    public Element getRootElement() {
        return rootElement;
    }

    @Override
    public String toString() {
        return "ClassMetadata[" + name + ']';
    }
}
