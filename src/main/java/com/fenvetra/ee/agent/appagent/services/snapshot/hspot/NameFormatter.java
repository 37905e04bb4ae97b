/*
 * Keeps class names in a TreeMap and method names in TreeSets, so bindings and saved entries come
 * out sorted by name. Every method locks the instance, so add, remove, apply and writeTo never
 * interleave on one list. A class stays in the map only while it has methods: add always puts one
 * in, and remove drops the class once its last method goes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A list of hotspot methods by class: methods of named classes, or (generic) methods registered for every class.
 * It binds the hotspot interceptor to its methods in an instrumentation session and writes itself into the saved
 * hotspot list, where the generic entries are flagged.
 */
class NameFormatter {

    private static final Logger LOG = Logger.getLogger(NameFormatter.class);

    private final boolean generic;
    private final Map<String, Set<String>> methodsByClass = new TreeMap<String, Set<String>>();

    NameFormatter(boolean generic) {
        this.generic = generic;
    }

    synchronized boolean contains(String className, String methodName) {
        Set<String> methods = this.methodsByClass.get(className);
        return methods != null && methods.contains(methodName);
    }

    /** Adds a method; false when it was there. */
    synchronized boolean add(String className, String methodName) {
        // add("A", "m") returns true and a second add("A", "m") returns false, leaving the set
        // unchanged.
        Set<String> methods = this.methodsByClass.get(className);
        if (methods == null) {
            methods = new TreeSet<String>();
            this.methodsByClass.put(className, methods);
        }
        return methods.add(methodName);
    }

    /** Removes a method; false when it was not there. */
    synchronized boolean remove(String className, String methodName) {
        Set<String> methods = this.methodsByClass.get(className);
        if (methods == null || !methods.remove(methodName)) {
            return false;
        }
        // Dropping the empty set keeps apply from binding, and writeTo from writing, a class with
        // no methods.
        if (methods.isEmpty()) {
            this.methodsByClass.remove(className);
        }
        return true;
    }

    synchronized void logEntries(String prefix) {
        for (Map.Entry<String, Set<String>> entry : this.methodsByClass.entrySet()) {
            LOG.debug(prefix + entry.getKey() + ' ' + entry.getValue());
        }
    }

    /** Binds the hotspot interceptor to the methods of each class in the session. */
    synchronized void apply(InstrumentationSession session) {
        // Only adds bindings, one per class with all its methods; the session is neither begun nor
        // committed here, so the caller does both around this call.
        for (Map.Entry<String, Set<String>> entry : this.methodsByClass.entrySet()) {
            Set<String> methods = entry.getValue();
            session.addBinding(new InterceptorBinding(new MethodMatchRule(entry.getKey(), methods.toArray(new String[methods.size()])),
                    HotspotInterceptor.class));
        }
    }

    synchronized void writeTo(SnapshotWriter writer) {
        Iterator<Map.Entry<String, Set<String>>> entries = this.methodsByClass.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Set<String>> entry = entries.next();
            Set<String> methods = entry.getValue();
            // Each entry carries this list's generic flag, the same for every class in it.
            writer.addEntry(entry.getKey(), methods.toArray(new String[methods.size()]), this.generic);
        }
    }
}
