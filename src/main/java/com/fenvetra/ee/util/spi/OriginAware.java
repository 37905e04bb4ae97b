/*
 * Exposes an origin value and a flag that tells whether it was set at all.
 */
package com.fenvetra.ee.util.spi;

/** Something recorded at a point of origin (a time or id), which may be unset. */
public interface OriginAware {
    long getOrigin();

    boolean hasOrigin();
}
