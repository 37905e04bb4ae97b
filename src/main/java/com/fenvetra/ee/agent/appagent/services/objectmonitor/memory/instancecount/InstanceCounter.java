package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import java.util.Map;
import java.util.Set;

/**
 * Counts the live instances of classes in the heap.
 */
interface InstanceCounter {

    /** The live instances of each of these classes (by name) that has any. */
    Map<String, Long> count(Set<String> classNames);
}
