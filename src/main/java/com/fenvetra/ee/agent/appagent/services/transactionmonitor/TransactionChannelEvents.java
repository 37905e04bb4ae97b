/*
 * Maps stack frames to distinct call-site keys, each tagged with a call type from the snapshot
 * service. resolveCallSites first indexes every loaded class by name. For each frame it then looks
 * up the frame's class name, and only when that gives no call type does it walk the loaded class's
 * superclass chain, checking each class and then the interfaces it implements directly. Frames
 * whose class is not loaded, and all frames when no instrumentation is given, get only the direct
 * name lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.CallInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallSiteKey;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the call sites of a captured stack: each frame's class and method, with the call type the snapshot
 * service's exit-call registry holds for the class or, when the class is loaded, for the nearest of its superclasses
 * and their interfaces that has one.
 */
public final class TransactionChannelEvents {

    private TransactionChannelEvents() {
    }

    /** The distinct call sites of the frames, in stack order; without instrumentation only the class names count. */
    public static Collection<CallSiteKey> resolveCallSites(Instrumentation instrumentation, StackTraceElement[] frames) {
        // Built on every call from all loaded classes, so each call scans them all; putIfAbsent
        // keeps the first class seen when several loaders define the same name.
        Map<String, Class<?>> loaded = new HashMap<>();
        if (instrumentation != null) {
            for (Class<?> type : instrumentation.getAllLoadedClasses()) {
                loaded.putIfAbsent(type.getName(), type);
            }
        }
        // A LinkedHashSet drops keys that are equal as CallSiteKeys and keeps the first-seen stack
        // order.
        Set<CallSiteKey> sites = new LinkedHashSet<>();
        for (StackTraceElement frame : frames) {
            CallSiteKey site = new CallSiteKey(frame);
            site.setCallType(resolveCallType(frame.getClassName(), loaded.get(frame.getClassName())));
            sites.add(site);
        }
        return sites;
    }

    private static CallType resolveCallType(String className, Class<?> type) {
        CallType callType = registeredCallType(className);
        // The walk starts at the class itself, so its own name is looked up a second time; it
        // stops once a type is found or the chain runs out at Object's null superclass.
        for (Class<?> current = type; callType == null && current != null; current = current.getSuperclass()) {
            callType = registeredCallType(current.getName());
            // Only interfaces declared directly on each class are checked, not the interfaces they
            // extend, and the first registered one in declaration order wins.
            for (Class<?> implemented : current.getInterfaces()) {
                if (callType == null) {
                    callType = registeredCallType(implemented.getName());
                }
            }
        }
        return callType;
    }

    private static CallType registeredCallType(String className) {
        CallInfo info = SnapshotService.findCallInfo(className);
        // A class with no registry entry yields null, which leaves the frame's call type unset.
        return info != null ? info.getCallType() : null;
    }
}
