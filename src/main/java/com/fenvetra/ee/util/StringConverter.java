/*
 * A stateless shared instance that turns values into text through
 * CollectionUtils2.toDisplayString, so arrays show their elements.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.collections.CollectionUtils2;

/** Turns values into display text, arrays and collections with their elements. */
public final class StringConverter {
    private static final StringConverter INSTANCE = new StringConverter();

    private StringConverter() {
    }

    public static StringConverter getInstance() {
        return INSTANCE;
    }

    public String asString(Object value) {
        return CollectionUtils2.toDisplayString(value);
    }
}
