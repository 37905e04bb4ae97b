/*
 * Adds only constructors to AtomicReference; the empty one starts with null, and LazyHolder's
 * needs are met by inherited methods.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.LazyHolder;

import java.util.concurrent.atomic.AtomicReference;

/** {@link LazyHolder} over an AtomicReference. */
public class JavaLazyInit<T> extends AtomicReference<T> implements LazyHolder<T> {

    public JavaLazyInit() {
    }

    public JavaLazyInit(T initialValue) {
        super(initialValue);
    }
}
