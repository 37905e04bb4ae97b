/*
 * Reverses natural String order, so "b" comes before "a". It is Serializable so that sorted
 * collections using it can be serialized.
 */
package com.fenvetra.ee.util;

import java.io.Serializable;
import java.util.Comparator;

/** Orders archive entry names newest first: descending by name, as the names start with their date. */
public class EntryComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 1L;

    public int compare(String a, String b) {
        return b.compareTo(a);
    }
}
