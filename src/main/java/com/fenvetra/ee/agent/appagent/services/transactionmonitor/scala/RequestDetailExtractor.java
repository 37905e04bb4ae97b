/*
 * Turns a two-element Scala product, such as a name/value tuple, into a RequestDetail for
 * ScalaCollections.mapToList, which drops null results.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;

/** A name/value element of a Scala collection (a header, a parameter pair) as a request detail; null when it is none. */
final class RequestDetailExtractor implements ValueExtractor<Object, RequestDetail> {
    public RequestDetail apply(Object element) {
        Object name = ScalaCollections.productElement(element, 0);
        // A missing first element, or an element that is not a product, gives null so mapToList
        // skips it.
        if (name == null) {
            return null;
        }
        Object value = ScalaCollections.productElement(element, 1);
        // A null value stays null rather than becoming the string "null"; the tuple ("a", 1) gives
        // name "a", value "1".
        return new RequestDetail(String.valueOf(name), value != null ? String.valueOf(value) : null);
    }
}
