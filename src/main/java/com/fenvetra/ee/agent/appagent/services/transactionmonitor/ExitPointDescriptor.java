/*
 * Holds one hop of the call chain. Its identity fields are fixed at construction, its matching
 * criteria are set later, and its index list stays a shared empty list until the first addIndex.
 * The exit-point type decides the hop's role: no type marks an id provider, and a messaging type
 * marks it async. An async hop needs a correlation id until its criteria are set. getWeight sizes
 * the hop for a header, and the copy constructor duplicates a hop without sharing its indexes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One hop of a transaction's call chain: the component that made an exit call, the key of that call, its exit-point
 * type and label, and the matching criteria (correlation data) the downstream tier receives with it. A hop without an
 * exit-point type only provides an id discovered downstream.
 */
public class ExitPointDescriptor {

    private final String componentId;
    private final String exitCallKey;
    private final TransactionExitPointType exitPointType;
    private final String displayName;
    private String matchingCriteria;
    /**
     * Starts as the immutable empty list so hops without indexes allocate nothing; addIndex swaps
     * in an ArrayList before adding.
     */
    private List<String> indexes = Collections.emptyList();

    public ExitPointDescriptor(String componentId, String exitCallKey, TransactionExitPointType exitPointType, String displayName) {
        this.componentId = componentId;
        this.exitCallKey = exitCallKey;
        this.exitPointType = exitPointType;
        this.displayName = displayName;
    }

    /** An upstream hop of the given type into this node's component. */
    public ExitPointDescriptor(String exitCallKey, long componentId, TransactionExitPointType exitPointType) {
        // The numeric id becomes its decimal string and the call key also serves as the display
        // name. Example: key "db1" with id 42 gives component "42" and display name "db1".
        this(String.valueOf(componentId), exitCallKey, exitPointType, exitCallKey);
    }

    public ExitPointDescriptor(String componentId, String exitCallKey) {
        // With no type and no display name, isIdProvider is true and getWeight counts only the two
        // ids.
        this(componentId, exitCallKey, null, null);
    }

    public ExitPointDescriptor(ExitPointDescriptor other) {
        this(other.componentId, other.exitCallKey, other.exitPointType, other.displayName);
        this.matchingCriteria = other.matchingCriteria;
        // A non-empty index list is copied, so adding to one hop never changes the other. The
        // empty list can be shared because addIndex replaces it before adding.
        this.indexes = other.indexes.isEmpty() ? Collections.<String>emptyList() : new ArrayList<String>(other.indexes);
    }

    public String getComponentId() {
        return componentId;
    }

    /** The calling application's name as the hop carries it: its component id. */
    public String getApplicationName() {
        return componentId;
    }

    public String getReferenceId() {
        return exitCallKey;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMatchingCriteria() {
        return matchingCriteria;
    }

    public void setMatchingCriteria(String matchingCriteria) {
        this.matchingCriteria = matchingCriteria;
    }

    /** A hop that only carries an id discovered downstream (no exit call of its own). */
    public boolean isIdProvider() {
        return exitPointType == null;
    }

    /** A hop made by a messaging exit, whose reply does not come back on the same call. */
    public boolean isAsync() {
        return exitPointType == TransactionExitPointType.JMS || exitPointType == TransactionExitPointType.RABBITMQ
                || exitPointType == TransactionExitPointType.DOTNETMessaging || exitPointType == TransactionExitPointType.CUSTOM_ASYNC;
    }

    /** A messaging hop whose correlation data (the matching criteria) is not set yet. */
    public boolean needsCorrelationId() {
        return isAsync() && matchingCriteria == null;
    }

    /** The room the hop takes in a correlation header: the lengths of the fields it is sent as. */
    public int getWeight() {
        // Example: component "42" (2), key "db1" (3), display "db1" (3) and type JMS (3) give
        // 2+3+3+3+4 = 15. A null field counts as 0.
        return length(componentId) + length(exitCallKey) + length(displayName)
                + (exitPointType != null ? exitPointType.name().length() : 0) + 4;
    }

    private static int length(String s) {
        return s != null ? s.length() : 0;
    }

    public void addIndex(String index) {
        // The first index replaces the shared empty list with a list of the hop's own, since
        // adding to Collections.emptyList() throws UnsupportedOperationException.
        if (indexes.isEmpty()) {
            indexes = new ArrayList<String>();
        }
        indexes.add(index);
    }

    public List<String> getIndexes() {
        return indexes;
    }

    /** Whether the hop carries the time of its own call (an index appended by a continued activity). */
    public boolean isTimestampSet() {
        return !indexes.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: "42/db1/JMS/db1[abc]"; a null component or key prints as "null".
        sb.append(componentId).append('/').append(exitCallKey);
        if (exitPointType != null) {
            sb.append('/').append(exitPointType.name());
        }
        if (displayName != null) {
            sb.append('/').append(displayName);
        }
        if (matchingCriteria != null) {
            sb.append('[').append(matchingCriteria).append(']');
        }
        return sb.toString();
    }
}
