/*
 * Stateless class filter that rejects generated classes by plain substring tests on the dotted
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class filter for rules that match by inheritance: it keeps generated classes (dynamic proxies, lambda forms,
 * classes generated at run time with "$$" in their names) out of the rule, since weaving them is of no use.
 */
public class ClassFilter extends MatcherBase {

    public boolean shouldInstrument(ClassDescriptor cls) {
        String name = cls.getClassName();
        // For example "a.Foo$$Gen" fails the "$$" test, "jdk.proxy1.$Proxy5" fails both later
        // tests, and "a.Foo$Inner" passes all three.
        return name.indexOf("$$") < 0 && !name.contains("$Proxy") && !name.startsWith("jdk.proxy");
    }

    public boolean equals(Object o) {
        // Any two plain ClassFilter instances compare equal because there is no state to differ;
        // an instance of a subclass is never equal to one.
        return o != null && o.getClass() == ClassFilter.class;
    }

    public int hashCode() {
        return ClassFilter.class.hashCode();
    }
}
