/*
 * Exercises ReflectionUtil's field, method and type helpers against small nested fixtures. Base
 * holds a private field and a private method that Request inherits, so every lookup on a Request
 * must climb to the superclass. Request adds a nested Base, an int counter, a throwing method and
 * the Marked annotation. Holder puts a JDK list ahead of the field the search wants. Failures are
 * sorted by ReflectionException2.isSuppressed: a missing member is suppressed, while an exception
 * thrown by the invoked method is not.
 */
package com.fenvetra.ee.agent.util.reflect;

import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionUtilTest {

    /**
     * RUNTIME retention keeps Marked visible through reflection; with the default CLASS retention,
     * hasAnnotation could not see it on Request.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marked {
    }

    /**
     * Serializable is declared here and inherited by Request, which is what the interface and
     * assignability checks rely on.
     */
    static class Base implements Serializable {
        private String id = "base-id";

        private String describe(String prefix) {
            return prefix + id;
        }
    }

    @Marked
    static class Request extends Base {
        /**
         * Gives getFieldChain and invokeMethodChain a second object to step into.
         */
        private final Base inner = new Base();
        /**
         * Starts at 0 and is only ever changed by reflection, so setFieldValue has to store a
         * boxed Integer into a primitive int.
         */
        private int calls;

        public Base getInner() {
            return inner;
        }

        /**
         * Package-private, and it always throws, so invokeMethod has a target error to report.
         */
        int fail() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * names is declared before wanted, so a search in declaration order reaches the ArrayList and
     * its JDK internals first.
     */
    static class Holder {
        private final List<String> names = new ArrayList<String>(Arrays.asList("a", "b"));
        private final Base wanted = new Base();
    }

    /** The field search passes over the fields of platform classes it may not open (the list's) to the one it wants. */
    @Test
    void fieldSearchSkipsFieldsItCannotOpen() throws Exception {
        Holder holder = new Holder();
        // The predicate compares a class with Base.class, so the search stops at wanted, whose
        // type is Base. assertSame requires that very instance to come back.
        assertSame(holder.wanted, new ReflectionUtil().readFieldsWithFallback(holder, 3, null, Base.class::equals, null));
    }

    @Test
    void readsAndWritesFieldsAndCallsMethodsOfAnObject() {
        Request request = new Request();
        // id is declared on Base, not on Request, so this read only works if the lookup searches
        // superclasses.
        assertEquals("base-id", ReflectionUtil.getFieldValue(request, "id"));
        ReflectionUtil.setFieldValue(request, "calls", 3, false);
        assertEquals(3, ReflectionUtil.getFieldValue(request, "calls"));
        // STRING_PARAM_TYPES selects the describe(String) signature, and the result is "x-"
        // followed by the inherited id.
        assertEquals("x-base-id", ReflectionUtil.invokeMethod(request, "describe",
                ReflectionConstants.STRING_PARAM_TYPES, new Object[]{"x-"}));
        // Each name is read from the previous result: the request's inner Base, then that Base's
        // id, "base-id".
        assertEquals("base-id", ReflectionUtil.getFieldChain(request, new String[]{"inner", "id"}));
        // Each method is called with no arguments on the previous result, so the outcome is the
        // inner object's hashCode.
        assertEquals(request.getInner().hashCode(),
                ReflectionUtil.invokeMethodChain(request, new String[]{"getInner", "hashCode"}));
        // Names are tried in order. getOuter does not exist, so the call falls through to getInner
        // and returns the same inner object.
        assertEquals(request.getInner(), ReflectionUtil.invokeFirst(request, new String[]{"getOuter", "getInner"}));
    }

    @Test
    void missingMembersAreSuppressedFailuresAndTargetErrorsAreNot() {
        Request request = new Request();
        ReflectionException2 noField = assertThrows(ReflectionException2.class,
                () -> ReflectionUtil.getFieldValue(request, "absent"));
        assertTrue(noField.isSuppressed());
        assertTrue(assertThrows(ReflectionException2.class,
                () -> ReflectionUtil.invokeMethod(request, "absent")).isSuppressed());
        // A write to the inherited id with the flag false is expected to throw, even though
        // reading the same field succeeds.
        assertThrows(ReflectionException2.class, () -> ReflectionUtil.setFieldValue(request, "id", "x", false));
        ReflectionException2 thrown = assertThrows(ReflectionException2.class,
                () -> ReflectionUtil.invokeMethod(request, "fail"));
        // The method's own exception is not suppressed, and its cause is the IllegalStateException
        // itself, not a reflection wrapper.
        assertFalse(thrown.isSuppressed());
        assertTrue(thrown.getCause() instanceof IllegalStateException);

        // With a ReflectionResult argument the call returns null instead of throwing, and the
        // failure is recorded on the result.
        ReflectionResult result = new ReflectionResult();
        assertNull(ReflectionUtil.invokeMethod(request, "absent", result));
        assertFalse(result.isSuccess());
    }

    @Test
    void testsTypesByName() throws Exception {
        assertTrue(ReflectionUtil.isAssignableTo(Request.class, Serializable.class.getName()));
        assertTrue(ReflectionUtil.isSubclassOf(Request.class, Base.class.getName()));
        // The check is strict: a class does not count as a subclass of itself.
        assertFalse(ReflectionUtil.isSubclassOf(Base.class, Base.class.getName()));
        assertTrue(ReflectionUtil.implementsInterface(Request.class, Serializable.class.getName()));
        assertTrue(ReflectionUtil.hasAnnotation(Request.class, Marked.class.getName()));
        // Marked sits on Request only, and the check on the parent does not look down to
        // subclasses.
        assertFalse(ReflectionUtil.hasAnnotation(Base.class, Marked.class.getName()));
        assertTrue(ReflectionUtil.isInstanceOf(Base.class.getName(), new Request()));
        // The name is resolved to a class first, so an unknown name throws ClassNotFoundException
        // instead of returning false.
        assertThrows(ClassNotFoundException.class, () -> ReflectionUtil.isInstanceOf("no.such.Type", new Request()));
    }
}
