/*
 * Each element points to its children, forming a tree of allocation frames that is built only
 * through setters. numChildren and children are set separately, so code walking the tree should
 * take the length of children rather than assume the two agree.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * A frame of a process snapshot's allocation graph: where objects were allocated, how many and how much.
 */
public class AllocationElement {

    private String klass;
    private String method;
    private String fileName;
    private int lineNumber;
    private CallType type;
    /**
     * count and size are longs; children are stored by reference, and no figures are summed from a
     * child into its parent here.
     */
    private long count;
    private long size;
    private int numChildren;
    private AllocationElement[] children;

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }
}
