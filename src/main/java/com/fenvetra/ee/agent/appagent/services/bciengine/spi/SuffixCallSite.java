/*
 * CallSite matched by a class-name suffix, with equality and hash based only on that suffix.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The call sites of the classes whose dotted names end with a suffix. */
public class SuffixCallSite extends CallSite {

    private final String suffix;

    public SuffixCallSite(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean matches(String className) {
        // This is a plain endsWith, so the suffix Servlet matches both a.MyServlet and a.Servlet.
        return className.endsWith(suffix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SuffixCallSite && suffix.equals(((SuffixCallSite) o).suffix);
    }

    @Override
    public int hashCode() {
        return suffix.hashCode();
    }
}
