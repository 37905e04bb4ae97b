/*
 * Builds once, at class load, the sorted, duplicate-free names of PreparedStatement methods that
 * start with set and take an int first plus at least one more parameter. It hands out copies of
 * that list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.TreeSet;

/** The names of the bind setters of a prepared statement (setInt, setString...), the methods that take a bind value. */
public final class RuleNameSupplier {

    private static final String[] names = setterNames();

    private RuleNameSupplier() {
    }

    public static String[] getMethodNames() {
        // Returns a clone each time, so callers cannot change the shared array.
        return names.clone();
    }

    private static String[] setterNames() {
        // The TreeSet merges names repeated by overloads (setObject has several) and keeps the
        // names sorted.
        Set<String> setters = new TreeSet<String>();
        for (Method method : PreparedStatement.class.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length >= 2
                    && method.getParameterTypes()[0] == int.class) {
                setters.add(method.getName());
            }
        }
        return setters.toArray(new String[0]);
    }
}
