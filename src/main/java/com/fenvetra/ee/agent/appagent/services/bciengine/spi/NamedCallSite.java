/*
 * CallSite tied to one exact class name. equals and hashCode use only that name, so two sites for
 * the same class collapse into one entry in hash sets and maps.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The call site of one class, by its dotted name. */
public class NamedCallSite extends CallSite {

    private final String className;

    public NamedCallSite(String className) {
        this.className = className;
    }

    @Override
    public boolean matches(String name) {
        // Exact, case-sensitive comparison, with no prefix or subclass matching.
        return className.equals(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedCallSite && className.equals(((NamedCallSite) o).className);
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }
}
