/*
 * Picks a transaction naming scheme by a type string: exactly "class" selects invoked-class
 * naming, and anything else selects class-and-method naming. Both resolvers are built once per
 * holder and shared by every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

/**
 * The naming schemes of POJO business transactions: named after the invoked object's class, or, by default,
 * after the class and method of the entry point.
 */
public class PojoConfigHolder implements ConfigSource {

    /** The naming scheme type that names a transaction after the invoked object's class alone. */
    static final String INVOKED_CLASS = "class";

    private final NamingScheme classMethodNames = new ClassMethodNameResolver();
    private final NamingScheme invokedClassNames = new InvokedClassNameResolver();

    @Override
    public NamingScheme getNamingScheme(String namingSchemeType) {
        // The comparison is case-sensitive and null-safe, so null or "Class" falls through to the
        // class-and-method scheme.
        return INVOKED_CLASS.equals(namingSchemeType) ? invokedClassNames : classMethodNames;
    }
}
