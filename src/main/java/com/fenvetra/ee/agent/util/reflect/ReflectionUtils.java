/*
 * Tests a class against a StringMatch name pattern in several ways: by its own or a superclass
 * name, by interfaces reachable anywhere up its hierarchy, by superclasses alone, or by the
 * Class[] value of its annotations. One more method reads an attribute of the first annotation
 * whose type is named in a collection. Every superclass walk stops when getSuperclass returns
 * null, and interface checks recurse through hasMatchingInterface into superinterfaces. Annotation
 * attributes are read reflectively through ReflectionUtil, with no parameter types and no
 * arguments.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Type tests against a name pattern ({@link StringMatch}) instead of a fixed name, for the match rules of the
 * transaction definitions; the fixed-name tests are in {@link ReflectionUtil}.
 */
public final class ReflectionUtils {

    /**
     * Static methods only; the private constructor keeps the class from being instantiated.
     */
    private ReflectionUtils() {
    }

    /** Whether the name of cls, of a superclass or of one of their interfaces matches. */
    public static boolean matchesInstanceOf(Class<?> cls, StringMatch match) {
        // Starting at cls itself means a class whose own name matches counts. For an interface
        // passed as cls, getSuperclass is null after the first pass, so only it and its
        // superinterfaces are tested.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (match.matchString(c.getName()) || hasMatchingInterface(c, match)) {
                return true;
            }
        }
        return false;
    }

    /** Whether cls or a superclass implements an interface, directly or inherited, whose name matches. */
    public static boolean implementsMatchingInterface(Class<?> cls, StringMatch match) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (hasMatchingInterface(c, match)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the name of one of the superclasses of cls matches. */
    public static boolean extendsMatchingClass(Class<?> cls, StringMatch match) {
        // Starts at the superclass, so the name of cls itself is never tested. For Object, an
        // interface or a primitive, getSuperclass is null and the result is false at once. Since
        // java.lang.Object is reached from any ordinary class, a pattern matching it matches them
        // all.
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (match.matchString(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether an annotation of cls names, in its value, an interface whose name matches (a business interface). */
    public static boolean declaresMatchingBusinessInterface(Class<?> cls, StringMatch match) {
        for (Annotation annotation : cls.getAnnotations()) {
            // An annotation counts only if its type has a no-argument value method returning
            // exactly Class[]. When findMethod gives null, or value returns something else such as
            // a single Class or a String, the annotation is skipped.
            Method value = ReflectionUtil.findMethod(annotation.annotationType(), "value",
                    ReflectionConstants.NO_PARAM_TYPES);
            if (value == null || value.getReturnType() != Class[].class) {
                continue;
            }
            // The cast holds because the return type was checked just above; an empty array
            // matches nothing and the loop goes on to the next annotation.
            Class<?>[] declared = (Class<?>[]) ReflectionUtil.invokeMethod(annotation.annotationType(), annotation,
                    "value", ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
            for (Class<?> c : declared) {
                if (match.matchString(c.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The attribute of the first annotation of cls whose type is one of the named ones; null if it has none. */
    public static Object findAttributeValue(Class<?> cls, Collection<String> annotationTypes, String attribute) {
        // Only the first annotation found whose fully qualified type name is in annotationTypes is
        // read; later ones are never looked at, even if this first one yields null.
        for (Annotation annotation : cls.getAnnotations()) {
            if (annotationTypes.contains(annotation.annotationType().getName())) {
                // The attribute value is returned as invokeMethod gives it, so the caller must
                // cast it to the attribute's type.
                return ReflectionUtil.invokeMethod(annotation.annotationType(), annotation, attribute,
                        ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
            }
        }
        return null;
    }

    /**
     * Depth first over the direct interfaces of cls and, recursively, their superinterfaces. An
     * interface reachable by two paths may be tested twice, which costs time but gives the same
     * result.
     */
    private static boolean hasMatchingInterface(Class<?> cls, StringMatch match) {
        for (Class<?> i : cls.getInterfaces()) {
            if (match.matchString(i.getName()) || hasMatchingInterface(i, match)) {
                return true;
            }
        }
        return false;
    }
}
