/*
 * Wraps one subscriber method and its target: fire converts the text with the handler and invokes
 * the method on the target while it is still reachable.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * One subscription of the event bus: a subscriber method on an object, held weakly so that a subscriber that is
 * no longer used drops out of the bus.
 */
class Event {

    private final Method method;
    private final Handler handler;
    private final WeakReference<Object> target;
    private final String group;
    private final String namespace;

    Event(Method method, Handler handler, Object target, String group, String namespace, ReferenceQueue<Object> queue) {
        this.method = method;
        this.handler = handler;
        // The reference is registered with the given queue, so once the target is collected the
        // reference is enqueued there.
        this.target = new WeakReference<Object>(target, queue);
        this.group = group;
        this.namespace = namespace;
        // Made accessible so that non-public subscriber methods can be invoked.
        method.setAccessible(true);
    }

    boolean isActive() {
        return target.get() != null;
    }

    void fire(String data) throws Exception {
        Object o = target.get();
        if (o != null) {
            // A collected target makes this a silent no-op; an exception thrown by the method
            // reaches the caller wrapped in an InvocationTargetException.
            method.invoke(o, handler.convert(data));
        }
    }

    String getTargetName() {
        Object o = target.get();
        return o != null ? o.getClass().getName() : null;
    }

    static String describe(Event event) {
        // Example: namespace "net" with an empty group gives "net: " followed by the method, and
        // group "a" gives "net/a: "; a null group throws.
        return event.namespace + (event.group.length() > 0 ? "/" + event.group : "") + ": " + event.method;
    }
}
