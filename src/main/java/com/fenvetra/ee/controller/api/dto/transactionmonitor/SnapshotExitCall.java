/*
 * Carries one exit call recorded in a transaction snapshot: its target, timing, error and count
 * figures, properties, bind variables, nested async calls and hotspot positions. Most state is set
 * through setters. Bind variables, result-set figures and hotspot indexes instead grow through add
 * methods that create or accumulate on demand. Readers test properties with containsProperty and
 * check hasNestedAsyncCalls before walking the nested list.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.List;

public class SnapshotExitCall {

    /**
     * A shared zero-length array; an empty array has no elements to change, so every caller can
     * hand out this one instance instead of allocating a new one.
     */
    public static final SnapshotExitCall[] EMPTY = new SnapshotExitCall[0];

    private boolean addedToCG;
    private long base;
    private String callingMethod;
    private int count;
    private boolean customActivity;
    private long customExitPointId;
    private String detailString;
    private int errorCount;
    private String errorDetails;
    private String exitPointName;
    private boolean prepStmtValuesSubstituted;
    private boolean preparedStmtBatch;
    private NameValuePair[] properties;
    private String snapshotSequenceCounter;
    private int timeTakenInMillis;
    private int timeTakenInNanos;
    private String toComponentId;
    private TransactionExitPointType type;
    /**
     * Starts true, so a call counts as valid until setValid(false) is called.
     */
    private boolean valid = true;
    private CallElement callElement;
    private int maxTimeTakenInMs;
    private int minTimeTakenInMs;
    /**
     * Raw List with no element type, holding whatever the caller put in; it may be null or empty,
     * and hasNestedAsyncCalls treats both as none.
     */
    private List nestedAsyncCalls;
    /**
     * Stays null until the first addBindVariables call; each element is one row of values, kept in
     * the order added.
     */
    private List<Object[]> bindVariables;

    public CallElement getCallElement() {
        return callElement;
    }

    public int getCount() {
        return count;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public String getDetailString() {
        return detailString;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public List getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public boolean isCustomActivity() {
        return customActivity;
    }

    public boolean isValid() {
        return valid;
    }

    public void setAddedToCG(boolean addedToCG) {
        this.addedToCG = addedToCG;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public void setPrepStmtValuesSubstituted(boolean prepStmtValuesSubstituted) {
        this.prepStmtValuesSubstituted = prepStmtValuesSubstituted;
    }

    public void setPreparedStmtBatch(boolean preparedStmtBatch) {
        this.preparedStmtBatch = preparedStmtBatch;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public void setTimeTakenInNanos(int timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setCallElement(CallElement callElement) {
        this.callElement = callElement;
    }

    public void setNestedAsyncCalls(List nestedAsyncCalls) {
        this.nestedAsyncCalls = nestedAsyncCalls;
    }

    public boolean hasNestedAsyncCalls() {
        // Null and empty are treated alike, so when this returns true getNestedAsyncCalls can be
        // iterated without a separate null check.
        return nestedAsyncCalls != null && !nestedAsyncCalls.isEmpty();
    }

    /** Keeps one set of values bound to the statement of this call. */
    public void addBindVariables(Object[] values) {
        // Created lazily so calls without bind variables carry no list; the array reference itself
        // is added, so later changes to it by the caller show through.
        if (bindVariables == null) {
            bindVariables = new ArrayList<Object[]>();
        }
        bindVariables.add(values);
    }

    /**
     * Converts the list to an array and adds it as one row, so a list of three values yields one
     * Object[] of length 3; a null list throws NullPointerException from toArray.
     */
    public void addBindVariables(List values) {
        addBindVariables(values.toArray());
    }

    /** @return whether the call has a property of that name with that value */
    public boolean containsProperty(String name, String value) {
        // With no properties set the answer is always false.
        if (properties != null) {
            for (NameValuePair pair : properties) {
                // Names compare with equals; a null value matches only a pair whose value is null,
                // e.g. ("k", null) matches a pair k=null but not k=v, while ("k", "v") matches
                // k=v.
                if (pair.getName().equals(name) && (value == null ? pair.getValue() == null : value.equals(pair.getValue()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private int queryDroppedCount;
    private int addBatchCountForPS;
    private long resultSetIterationTime;
    private int resultSetRowsCount;
    private List<String> hotspotIndexes;

    public void setQueryDroppedCount(int queryDroppedCount) {
        this.queryDroppedCount = queryDroppedCount;
    }

    public void setAddBatchCountForPS(int addBatchCountForPS) {
        this.addBatchCountForPS = addBatchCountForPS;
    }

    /**
     * Adds to the running total rather than replacing it, so two calls with 40 and 15 leave 55.
     */
    public void addResultSetIterationTime(long millis) {
        this.resultSetIterationTime += millis;
    }

    /**
     * Also accumulates: rows from each call are summed into one count.
     */
    public void addResultSetRowsCount(int rows) {
        this.resultSetRowsCount += rows;
    }

    /** Notes where in a hotspot call graph this call was made: the frame depth, its run index and method. */
    public void addHotspotIndex(short depth, int runIndex, String method) {
        // Created lazily, like the bind-variable list.
        if (hotspotIndexes == null) {
            hotspotIndexes = new ArrayList<String>();
        }
        // Packs the three parts into one colon-separated string: depth 3, run index 12 and method
        // run give "3:12:run". Duplicate entries are kept.
        hotspotIndexes.add(depth + ":" + runIndex + ":" + method);
    }
}
