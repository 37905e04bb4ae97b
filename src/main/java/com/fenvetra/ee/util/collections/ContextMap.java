package com.fenvetra.ee.util.collections;

/** Rules that map a request's context to names; implemented by the naming rules. */
public interface ContextMap {
}
