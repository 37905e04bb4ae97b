/*
 * Holds the choice between measuring only an object itself and measuring everything it reaches.
 */
package com.fenvetra.ee.util.memory;

/** The kinds of memory calculation. */
public final class MemoryCalculatorFactory {
    public enum CalculatorType {
        /** The object's own size only. */
        SHALLOW,
        /** The object with everything it reaches. */
        ADVANCED
    }

    private MemoryCalculatorFactory() {
    }
}
