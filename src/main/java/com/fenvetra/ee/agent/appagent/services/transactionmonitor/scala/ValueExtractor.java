/*
 * A single-method function from an element to a derived value, so a lambda can implement it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** Reads one value out of an element of a Scala collection (ScalaCollections.mapToList / findFirst). */
interface ValueExtractor<S, T> {
    T apply(S element);
}
