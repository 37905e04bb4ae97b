/*
 * One step that takes a configuration element and returns the element for the next step.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.util.XmlException;
import org.w3c.dom.Element;

import java.io.IOException;

/** Does something with an element of a configuration (writes it out, applies it) and hands it on. */
public interface ElementProcessor {

    Element process(Element element) throws XmlException, IOException;
}
