/*
 * Parses one XML file into InterceptorBindings each time load is called. Nothing is cached, so a
 * later call after the file changes returns the new entries. A missing or unparsable file gives an
 * empty list, and an entry whose interceptor class isn't found is logged and skipped while the
 * rest are still read.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.util.XmlUtil;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an interceptor class list (the kernel's config watcher applies it): an XML file whose root holds one element
 * per class to instrument, with the attributes {@code class} (the class's name), {@code methods} (its method names,
 * comma-separated) and {@code interceptor} (the interceptor class's name). Each element becomes a binding of the
 * interceptor to those methods, carrying the element as its {@link ClassMetadata} handle.
 */
public class ClassListLoader {

    private static final Logger logger = Logger.getLogger(ClassListLoader.class);

    private final String path;

    public ClassListLoader(String path) {
        this.path = path;
    }

    /** The list's bindings; none when the file is missing or unreadable. An entry that can't be bound is skipped. */
    public List<InterceptorBinding> load() {
        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        File file = new File(path);
        // A directory or an absent path isn't treated as an error; it is only logged at debug
        // level.
        if (!file.isFile()) {
            logger.debug("no class list at " + path);
            return bindings;
        }
        NodeList entries;
        try {
            entries = XmlUtil.parse(file).getDocumentElement().getChildNodes();
        } catch (Exception e) {
            logger.warn("class list " + path + " not read", e);
            return bindings;
        }
        for (int i = 0; i < entries.getLength(); i++) {
            // Whitespace text and comments between entries are child nodes too, so they are
            // skipped here.
            if (entries.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element entry = (Element) entries.item(i);
            String className = entry.getAttribute("class");
            try {
                // Loaded without running its static initializer, through the loader of this class.
                Class<?> interceptorClass = Class.forName(entry.getAttribute("interceptor"), false,
                        ClassListLoader.class.getClassLoader());
                InterceptorBinding binding = new InterceptorBinding(
                        new MethodMatchRule(className, entry.getAttribute("methods").split("\\s*,\\s*")), interceptorClass);
                // The whole element travels as the handle, so whatever is made from it later can
                // read attributes beyond these three.
                binding.setConfig(new ClassMetadata(className, entry));
                bindings.add(binding);
            } catch (ClassNotFoundException e) {
                logger.warn("class list entry for " + className + " skipped: no interceptor class " + e.getMessage());
            }
        }
        return bindings;
    }
}
