/*
 * Sets the class-name prefixes that a memory scan must skip and those it may walk into.
 */
package com.fenvetra.ee.util.memory;

import java.util.Set;

/** Which classes a memory scan walks into, by class-name prefix. */
public interface ClassFilter {
    void excludeClasses(Set<String> classNamePrefixes);

    void includeClasses(Set<String> classNamePrefixes);
}
