/*
 * Shared parameter-type and argument arrays for reflective lookups and calls, so that no call
 * needs to allocate its own.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Parameter-type and argument arrays shared by the reflective calls of the agent.
 */
public final class ReflectionConstants {

    /**
     * Every caller shares these arrays, so their elements must never be written. findMethod also
     * builds its cache key from a type array's contents: NO_PARAM_TYPES gives "name[]" and
     * INT_PARAM_TYPES gives "name[int]".
     */
    public static final Class<?>[] NO_PARAM_TYPES = new Class<?>[0];
    public static final Object[] NO_ARGS = new Object[0];
    public static final Class<?>[] STRING_PARAM_TYPES = {String.class};
    public static final Class<?>[] TWO_STRING_PARAMS = {String.class, String.class};
    public static final Class<?>[] STRING_OBJECT_PARAMS = {String.class, Object.class};
    public static final Class<?>[] INT_PARAM_TYPES = {int.class};
    public static final Class<?>[] BOOLEAN_PARAM = {boolean.class};
    public static final Class<?>[] CLASS_PARAM = {Class.class};
    public static final Class<?>[] MAP_PARAMETER_TYPES = {Map.class};
    public static final Class<?>[] ACTION_PARAMETER_TYPES = {PrivilegedAction.class};

    private ReflectionConstants() {
    }
}
