/*
 * Gives agent code one way to read collections of unknown type. elements() flattens Java
 * iterables, arrays and any object with an iterator() method into a List, and toArray, mapToList
 * and findFirst are all built on it. append and productElement call Scala methods by name through
 * reflection. Reflection failures never propagate: elements and append log them unless the
 * exception is marked suppressed, productElement returns null without logging, and reads return
 * whatever was gathered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and extends Scala collections held by intercepted objects, through the Scala library's own API (iterator(),
 * hasNext()/next(), +=, productElement) called by reflection, since the agent does not link against Scala.
 */
final class ScalaCollections {
    /**
     * The primitive int type, matching productElement's declared int parameter.
     */
    private static final Class<?>[] INT_PARAM = new Class<?>[]{Integer.TYPE};

    private ScalaCollections() {
    }

    /** The elements of a Scala or Java collection or array, in order; empty for null or anything else. */
    static List<Object> elements(Logger log, Object collection) {
        List<Object> out = new ArrayList<Object>();
        // Null gives an empty, mutable list, never null.
        if (collection == null) {
            return out;
        }
        // Java Iterables are walked directly, without reflection.
        if (collection instanceof Iterable) {
            for (Object o : (Iterable<?>) collection) {
                out.add(o);
            }
            return out;
        }
        // Arrays, primitive ones included, are read through java.lang.reflect.Array, which boxes
        // each element.
        if (collection.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(collection); i++) {
                out.add(Array.get(collection, i));
            }
            return out;
        }
        try {
            // Anything else is treated as a Scala collection, and its iterator() is called by
            // reflection.
            Object it = ReflectionUtil.invokeMethod(collection, "iterator");
            // The iterator may implement java.util.Iterator. If it does not, hasNext and next are
            // called by reflection until hasNext returns anything other than Boolean.TRUE.
            if (it instanceof Iterator) {
                while (((Iterator<?>) it).hasNext()) {
                    out.add(((Iterator<?>) it).next());
                }
            } else if (it != null) {
                while (Boolean.TRUE.equals(ReflectionUtil.invokeMethod(it, "hasNext"))) {
                    out.add(ReflectionUtil.invokeMethod(it, "next"));
                }
            }
        } catch (ReflectionException2 e) {
            // A failure partway through keeps the elements gathered so far; the exception is
            // logged at debug only when it is not marked suppressed.
            if (!e.isSuppressed()) {
                log.debug("not a collection: " + collection.getClass().getName(), e);
            }
        }
        return out;
    }

    /**
     * Returns an array of exactly elementType that holds, in order, only the elements that are
     * instances of it; nulls and other types are dropped. For ("a", 3, "b") with String.class the
     * result is ["a", "b"].
     */
    @SuppressWarnings("unchecked")
    static <T> T[] toArray(Logger log, Object collection, Class<T> elementType) {
        List<Object> elements = elements(log, collection);
        List<T> typed = new ArrayList<T>(elements.size());
        for (Object o : elements) {
            if (elementType.isInstance(o)) {
                typed.add((T) o);
            }
        }
        // Array.newInstance builds a real elementType[], so the unchecked cast holds at run time;
        // a plain Object[] would fail when the caller assigns it.
        return typed.toArray((T[]) Array.newInstance(elementType, typed.size()));
    }

    /**
     * Applies the extractor to each element and keeps only non-null results, so an extractor skips
     * an element by returning null.
     */
    static <T> List<T> mapToList(Logger log, Object collection, ValueExtractor<Object, T> extractor) {
        List<T> out = new ArrayList<T>();
        for (Object o : elements(log, collection)) {
            T value = extractor.apply(o);
            if (value != null) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Returns the first element for which the matcher answers Boolean.TRUE; null or FALSE moves
     * on, and no match gives null. A matching null element cannot be told apart from no match.
     */
    static Object findFirst(Logger log, Object collection, ValueExtractor<Object, Boolean> matcher) {
        for (Object o : elements(log, collection)) {
            if (Boolean.TRUE.equals(matcher.apply(o))) {
                return o;
            }
        }
        return null;
    }

    /** Adds the element to a mutable Scala collection (its += method). */
    static void append(Logger log, Object collection, Object element) {
        try {
            // $plus$eq is the JVM name of Scala's += method; its parameter is looked up as Object,
            // the erased type of a generic Scala element.
            ReflectionUtil.invokeMethod(collection, "$plus$eq", new Class<?>[]{Object.class}, new Object[]{element});
        } catch (ReflectionException2 e) {
            // On failure the element is simply not added; the message copes with a null
            // collection.
            if (!e.isSuppressed()) {
                log.error("cannot add to " + (collection != null ? collection.getClass().getName() : null), e);
            }
        }
    }

    /** The index-th element of a Scala product (tuple, case class), or null. */
    static Object productElement(Object product, int index) {
        if (product == null) {
            return null;
        }
        try {
            // productArity is checked first, so an index out of range, or an arity that is not an
            // Integer, gives null before productElement is called. For a pair the arity is 2, so
            // index 2 gives null.
            Object arity = ReflectionUtil.invokeMethod(product, "productArity", ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
            if (!(arity instanceof Integer) || (Integer) arity <= index) {
                return null;
            }
            return ReflectionUtil.invokeMethod(product, "productElement", INT_PARAM, new Object[]{index});
        } catch (ReflectionException2 e) {
            // Any reflection failure, such as an object that is not a product, gives null without
            // logging.
            return null;
        }
    }
}
