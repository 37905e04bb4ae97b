/*
 * Flattens the buckets into one iteration over their thresholds, fetching each bucket's thresholds
 * lazily as the previous ones run out.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Goes through the hotspot methods of every class. */
class EntryIterator implements Iterator<HotspotThreshold> {

    private final Iterator<MethodBucket> buckets;
    private Iterator<HotspotThreshold> current = Collections.<HotspotThreshold>emptyList().iterator();

    EntryIterator(Collection<MethodBucket> buckets) {
        this.buckets = buckets.iterator();
    }

    public boolean hasNext() {
        // Loops rather than testing once so that buckets with no thresholds are skipped; once
        // current has an element the loop does not run, so calling hasNext twice advances nothing
        // further.
        while (!this.current.hasNext() && this.buckets.hasNext()) {
            this.current = this.buckets.next().getThresholds().iterator();
        }
        return this.current.hasNext();
    }

    public HotspotThreshold next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return this.current.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
