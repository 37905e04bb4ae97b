/*
 * Converts between Java type names and JVM descriptors. toDescriptor builds descriptors from
 * dotted names with [] suffixes. normalize maps descriptor and slash forms back to dotted names
 * using ASM's Type. MethodSignature uses the package-private helpers to read a method descriptor's
 * return and parameter types as Java names and compare them with user-written names.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Type;

/**
 * Conversions between Java type names ("java.lang.String", "int[]") and JVM descriptors.
 */
public class StringDescriptorUtil {

    /** The JVM descriptor of a Java type name; a name that already is a descriptor is returned as it is. */
    public static String toDescriptor(String typeName) {
        String name = normalize(typeName);
        int dims = 0;
        // Example: java.lang.String[][] strips down to java.lang.String with dims 2, which
        // produces [[Ljava/lang/String;.
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dims++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            sb.append('[');
        }
        switch (name) {
            case "void": return sb.append('V').toString();
            case "boolean": return sb.append('Z').toString();
            case "byte": return sb.append('B').toString();
            case "char": return sb.append('C').toString();
            case "short": return sb.append('S').toString();
            case "int": return sb.append('I').toString();
            case "long": return sb.append('J').toString();
            case "float": return sb.append('F').toString();
            case "double": return sb.append('D').toString();
            // Every name that is not a primitive becomes an object descriptor, so a misspelt
            // primitive such as Int yields LInt; instead of an error.
            default: return sb.append('L').append(name.replace('.', '/')).append(';').toString();
        }
    }

    /** A type name in Java form: "Ljava/lang/String;" and "java/lang/String" become "java.lang.String". */
    public static String normalize(String typeName) {
        String name = typeName.trim();
        // Input is treated as a descriptor only if it starts with [ or is wrapped as L...;, so
        // Long, which starts with L but has no semicolon, stays a class name.
        if (name.startsWith("[") || (name.startsWith("L") && name.endsWith(";"))) {
            return Type.getType(name.replace('.', '/')).getClassName();
        }
        return name.replace('/', '.');
    }

    static boolean sameType(String expected, String actualJavaName) {
        // The actual side already comes from ASM as a Java name, so only the expected side needs
        // normalizing.
        return normalize(expected).equals(actualJavaName);
    }

    static String returnType(String methodDescriptor) {
        return Type.getReturnType(methodDescriptor).getClassName();
    }

    static String[] parameterTypes(String methodDescriptor) {
        Type[] types = Type.getArgumentTypes(methodDescriptor);
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getClassName();
        }
        return names;
    }
}
