/*
 * Identifies a business transaction by a numeric id and the exit path it arrived by. The
 * constructor freezes a copy of the path and flattens it into a string, which equals, hashCode and
 * toString use in place of the descriptor objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A bounded business transaction's key: the component (or business transaction) id and the exit path it came by. */
public final class TransactionIdKey {

    private final long id;
    private final List<ExitPointDescriptor> exitCalls;
    private final String path;

    public TransactionIdKey(long id, List<ExitPointDescriptor> exitCalls) {
        this.id = id;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // alter the key; a null list becomes empty.
        this.exitCalls = exitCalls == null ? Collections.<ExitPointDescriptor>emptyList()
                : Collections.unmodifiableList(new ArrayList<ExitPointDescriptor>(exitCalls));
        StringBuilder sb = new StringBuilder();
        for (ExitPointDescriptor hop : this.exitCalls) {
            // Each hop adds componentId/referenceId and a comma. Example: id 7 with hops (3, 9)
            // and (4, 2) gives the path "3/9,4/2," and toString "7:3/9,4/2,"; no hops give an
            // empty path.
            sb.append(hop.getComponentId()).append('/').append(hop.getReferenceId()).append(',');
        }
        this.path = sb.toString();
    }

    public List<ExitPointDescriptor> getExitCalls() {
        return exitCalls;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionIdKey)) {
            return false;
        }
        TransactionIdKey other = (TransactionIdKey) o;
        // Two keys are equal when the id and the flattened path match, even if their descriptor
        // objects differ in fields the path leaves out.
        return id == other.id && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + path.hashCode();
    }

    @Override
    public String toString() {
        return id + ":" + path;
    }
}
