/*
 * Method selector checked against the raw name, JVM descriptor and access flags that the weaver
 * supplies. matches turns the descriptor's return and parameter types into Java names through
 * StringDescriptorUtil and compares them with the stored type names, which may be written in Java,
 * slash or descriptor form. Any part left unset matches anything: a null return type, a null
 * parameter list, or no qualifiers.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A method selector: the method name, optionally the return type and the parameter types (Java names such as
 * "java.lang.String", "int" or "byte[]"), and optionally modifiers that the method must have ("static"...).
 * Without parameter types, any parameters match.
 */
public class MethodSignature {

    private final String name;
    private String returnType;
    /**
     * Null means any parameter list is accepted, while an empty list means the method must take no
     * parameters.
     */
    private List<String> parameterTypes;
    /**
     * Holds the modifier words that must all be present, such as static; when the list is empty,
     * access is not checked.
     */
    private final List<String> qualifiers = new ArrayList<String>(1);

    public MethodSignature(String name, String[] parameterTypes) {
        this.name = name;
        // The array is copied into an ArrayList because Arrays.asList is fixed-size, and
        // addParameterType must be able to append.
        this.parameterTypes = new ArrayList<String>(Arrays.asList(parameterTypes));
    }

    public MethodSignature(String name, String returnType, String[] parameterTypes) {
        this(name, parameterTypes);
        this.returnType = returnType;
    }

    public MethodSignature(String name, String returnType) {
        this.name = name;
        // This constructor leaves parameterTypes null, so any parameters match until
        // addParameterType is called; after that, only the added list matches.
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void addParameterType(String type) {
        // The first type added turns an any-parameters signature into an exact one of length one.
        if (parameterTypes == null) {
            parameterTypes = new ArrayList<String>();
        }
        parameterTypes.add(type);
    }

    /** Adds a modifier that the method must have, as Modifier.toString writes it. */
    public void addQualifier(String qualifier) {
        qualifiers.add(qualifier);
    }

    /** Whether a method of this name, JVM descriptor and access flags fits this signature. */
    public boolean matches(String methodName, String descriptor, int access) {
        if (!name.equals(methodName)) {
            return false;
        }
        // Example: returnType java.lang.String against descriptor (I)Ljava/lang/String; yields the
        // actual name java.lang.String, so this check passes.
        if (returnType != null && !StringDescriptorUtil.sameType(returnType, StringDescriptorUtil.returnType(descriptor))) {
            return false;
        }
        if (parameterTypes != null) {
            String[] actual = StringDescriptorUtil.parameterTypes(descriptor);
            // Arity is checked first so that the loop can index both lists in step without going
            // out of bounds.
            if (actual.length != parameterTypes.size()) {
                return false;
            }
            for (int i = 0; i < actual.length; i++) {
                if (!StringDescriptorUtil.sameType(parameterTypes.get(i), actual[i])) {
                    return false;
                }
            }
        }
        if (!qualifiers.isEmpty()) {
            // Example: Modifier.toString(9) gives "public static", which splits into [public,
            // static], so qualifiers [static] match. With access 0 the string is empty, the split
            // yields one empty element, and any qualifier fails.
            List<String> modifiers = Arrays.asList(Modifier.toString(access).split(" "));
            if (!modifiers.containsAll(qualifiers)) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature s = (MethodSignature) o;
        return name.equals(s.name) && Objects.equals(returnType, s.returnType)
                && Objects.equals(parameterTypes, s.parameterTypes) && qualifiers.equals(s.qualifiers);
    }

    public int hashCode() {
        // Qualifiers are left out of the hash; this still agrees with equals, because equal
        // objects share all the fields that are hashed.
        return Objects.hash(name, returnType, parameterTypes);
    }

    public String toString() {
        // Example: return type int, name size and a null parameter list print as "int size(..)",
        // while an empty list prints as "int size()".
        return (returnType == null ? "" : returnType + ' ') + name
                + (parameterTypes == null ? "(..)" : "(" + String.join(",", parameterTypes) + ")");
    }
}
