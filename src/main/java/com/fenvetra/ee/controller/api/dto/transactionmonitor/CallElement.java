/*
 * Each add first copies any existing array into its transient list, so an element can keep growing
 * after flatten(), and every getter prefers the list over the array while a list exists.
 * addExitCall and removeExitCall keep each exit call's back reference to its element in step.
 * clear() resets all state, including the lists and the closed flag, so the element can be reused.
 * flatten() must run before sending, or the lists' contents never reach the arrays.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * One method of a snapshot's call graph. Children and exit calls are gathered in lists while the graph is built;
 * {@link #flatten()} turns them into the arrays that are sent.
 */
public class CallElement {

    private String className;
    private String methodName;
    private int lineNumber;
    private String[] names;
    private CallType type;
    private int timeSpentInMilliSec;
    private long startTimeInMilliSecs;
    private long cpuTime;
    private long blockTime;
    private long waitTime;
    private boolean loop;
    private int loopCount;
    /**
     * Only flatten() and setNumOfChildren write numOfChildren; setChildren leaves it unchanged, so
     * it can differ from children.length.
     */
    private int numOfChildren;
    private CallElement[] children;
    private SnapshotExitCall[] exitCalls;
    /**
     * lockList is not transient and has no flattened form; it stays null until the first
     * addBlockingInfo.
     */
    private ArrayList<ContentionInfo> lockList;
    /**
     * While non-null, these lists hold the live contents, and children and exitCalls lag behind
     * until flatten().
     */
    private transient List<CallElement> childList;
    private transient List<SnapshotExitCall> exitCallList;
    /**
     * Only setClosed sets this and only clear() resets it; no add method in this class checks it.
     */
    private transient boolean closed;

    public void addChild(CallElement child) {
        if (childList == null) {
            childList = new ArrayList<CallElement>();
            // Copying the flattened children first keeps them: children [a, b] followed by
            // addChild(c) gives the list [a, b, c].
            if (children != null) {
                for (CallElement element : children) {
                    childList.add(element);
                }
            }
        }
        childList.add(child);
    }

    /**
     * @return the child added last, or the last of the flattened children; null without children
     */
    public CallElement getLastChild() {
        if (childList != null && !childList.isEmpty()) {
            return childList.get(childList.size() - 1);
        }
        return children == null || children.length == 0 ? null : children[children.length - 1];
    }

    public CallElement[] getChildren() {
        if (childList != null) {
            // Returns a new array on each call, so changes to the result don't reach this element;
            // the array branch returns children itself, or a new empty array when it is null.
            return childList.toArray(new CallElement[childList.size()]);
        }
        return children == null ? new CallElement[0] : children;
    }

    public void setChildren(CallElement[] children) {
        this.children = children;
        // Dropping the list makes the given array the live contents; children added since the last
        // flatten() and not in the array are lost.
        this.childList = null;
    }

    public List<CallElement> getChildrenListForDebug() {
        return childList;
    }

    public void setNumOfChildren(int numOfChildren) {
        this.numOfChildren = numOfChildren;
    }

    /** Adds an exit call made from this method; the exit call keeps this element as its own. */
    public void addExitCall(SnapshotExitCall exitCall) {
        if (exitCallList == null) {
            exitCallList = new ArrayList<SnapshotExitCall>();
            // Same copy as in addChild, so exit calls flattened earlier stay ahead of the new one.
            if (exitCalls != null) {
                for (SnapshotExitCall call : exitCalls) {
                    exitCallList.add(call);
                }
            }
        }
        exitCallList.add(exitCall);
        exitCall.setCallElement(this);
    }

    public void removeExitCall(SnapshotExitCall exitCall, AgentLogger logger) {
        boolean removed = false;
        if (exitCallList != null) {
            // List.remove compares with equals and removes only the first match.
            removed = exitCallList.remove(exitCall);
        } else if (exitCalls != null) {
            // With no list, rebuilds the array without every entry that is the same object as
            // exitCall; the array is replaced even when nothing matched.
            List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>();
            for (SnapshotExitCall call : exitCalls) {
                if (call == exitCall) {
                    removed = true;
                } else {
                    calls.add(call);
                }
            }
            exitCalls = calls.toArray(new SnapshotExitCall[calls.size()]);
        }
        if (removed) {
            exitCall.setCallElement(null);
        } else if (logger != null && logger.isDebugEnabled()) {
            logger.debug("exit call not in call element " + className + "." + methodName + ": " + exitCall);
        }
    }

    public SnapshotExitCall[] getExitCalls() {
        if (exitCallList != null) {
            return exitCallList.toArray(new SnapshotExitCall[exitCallList.size()]);
        }
        // Unlike getChildren, returns null when no exit call was ever added or set.
        return exitCalls;
    }

    /** Turns the gathered children and exit calls into the arrays that are sent. */
    public void flatten() {
        if (childList != null) {
            children = childList.toArray(new CallElement[childList.size()]);
            // Three gathered children set numOfChildren to 3 here.
            numOfChildren = children.length;
            childList = null;
        }
        if (exitCallList != null) {
            exitCalls = exitCallList.toArray(new SnapshotExitCall[exitCallList.size()]);
            exitCallList = null;
        }
    }

    /**
     * Contention entries pile up in arrival order; nothing removes or flattens them.
     */
    public void addBlockingInfo(ContentionInfo info) {
        if (lockList == null) {
            lockList = new ArrayList<ContentionInfo>();
        }
        lockList.add(info);
    }

    public boolean hasContentionInfo() {
        return lockList != null && !lockList.isEmpty();
    }

    public ArrayList<ContentionInfo> getLockList() {
        return lockList;
    }

    public void setResolvedCall(ResolvedCall call) {
        if (call != null) {
            this.type = call.getCallType();
            this.names = call.getNames();
        }
    }

    public void setClosed() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Empties this element so that it can be used again. */
    void clear() {
        className = null;
        methodName = null;
        lineNumber = 0;
        names = null;
        type = null;
        timeSpentInMilliSec = 0;
        startTimeInMilliSecs = 0L;
        cpuTime = 0L;
        blockTime = 0L;
        waitTime = 0L;
        loop = false;
        loopCount = 0;
        numOfChildren = 0;
        // With both arrays and both lists nulled, getChildren returns an empty array and
        // getExitCalls returns null after clear().
        children = null;
        exitCalls = null;
        lockList = null;
        childList = null;
        exitCallList = null;
        closed = false;
        serviceEndPointIds = null;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public int getTimeSpentInMilliSec() {
        return timeSpentInMilliSec;
    }

    public void setTimeSpentInMilliSec(int timeSpentInMilliSec) {
        this.timeSpentInMilliSec = timeSpentInMilliSec;
    }

    public long getStartTimeInMilliSecs() {
        return startTimeInMilliSecs;
    }

    public void setStartTimeInMilliSecs(long startTimeInMilliSecs) {
        this.startTimeInMilliSecs = startTimeInMilliSecs;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public String toString() {
        return className + "." + methodName + ":" + lineNumber + " " + timeSpentInMilliSec + "ms";
    }

    /**
     * Created on the first addServiceEndPointId; a list, not a set, holds the ids, so duplicates
     * are kept.
     */
    private List<Long> serviceEndPointIds;

    /** Notes a service endpoint whose call ran in this element. */
    public void addServiceEndPointId(Long id) {
        if (serviceEndPointIds == null) {
            serviceEndPointIds = new ArrayList<Long>();
        }
        serviceEndPointIds.add(id);
    }
}
