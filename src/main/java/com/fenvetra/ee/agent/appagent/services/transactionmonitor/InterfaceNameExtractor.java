/*
 * Resolves a name for an EJB invocation: the first interface declared directly by the invoked
 * object's class that passes the exclusion checks. resolveName reads the invoked object from the
 * context's execution environment and hands its class to findInterfaceName. The result is null
 * when there is no invoked object or when no interface is accepted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import org.apache.log4j.Logger;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Map;

/**
 * Extracts the interface name of the invoked object.
 */
public class InterfaceNameExtractor implements NamingScheme {

    private static final Logger logger = Logger
            .getLogger("96702b9dac57b1a9,2,1373991132");

    private static final String debugPrefix = "4c6be929e830555b,1,1373991132";
    private static final String excludedPrefix = "33fe5d1d57af51cf,1,1373991132";

    private static final String excludedPackagePrefix = "740bc6ee86a68fc2,1,1373991132";

    public String resolveName(TransactionContext2 pojo,
            Map<String, String> ignored) {

        // The cast assumes callers pass only an EjbInvocationContext; any other
        // TransactionContext2 fails with ClassCastException. The map argument is not read.
        EjbInvocationContext context = (EjbInvocationContext) pojo;
        MethodExecutionEnvironment env = context.getExecutionEnvironment();

        if (env.getInvokedObject() != null) {
            return findInterfaceName(env.getInvokedObject().getClass());
        }
        return null;
    }

    /**
     * The algorithm that scans for a valid interface name.
     * 
     * @param clazz
     *            the class
     * @return the interface name if any
     */
    private String findInterfaceName(Class clazz) {

        // getInterfaces returns only the interfaces this class declares itself, in declaration
        // order, not those of superclasses. For a class declared as implementing Serializable and
        // then Foo, Serializable is skipped and Foo's name is returned.
        for (Class item : clazz.getInterfaces()) {
            String name = item.getName();
            if (!name.startsWith(excludedPrefix)) {
                if (!name.equals(Serializable.class.getName())
                        && !name.equals(Externalizable.class.getName())
                        && !name.startsWith(excludedPackagePrefix)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(debugPrefix + name + "043bc15305eb09ea,1,1373991132");
                    }
                    // The loop stops at the first accepted interface, so any later ones are never
                    // considered.
                    return name;
                }
            }
        }
        return null;
    }
}
