/*
 * Mutable handle filled through setters when a demarcation binding is built and then read by its
 * interceptors. getTypeId turns a missing detail into 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;

/**
 * The configuration a custom demarcation (or thread hand-off) binding carries to its interceptors: the name and
 * depth of the value that names the continuing transaction ({@link CallArgumentCapture#getTransactionName}), whether
 * that naming is on, and the kind of exit call the hand-off stands for.
 */
public class ExitCallType implements InterceptorHandle {

    private String name;
    private int depth;
    /**
     * Whether the naming is on; toString appends " (off)" when it is false.
     */
    private boolean enabled;
    /**
     * Optional; stays null when the definition names no exit-call kind.
     */
    private ExitCallDetail detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDetail(ExitCallDetail detail) {
        this.detail = detail;
    }

    /** The type of exit call the hand-off stands for, 0 when the definition names none. */
    public int getTypeId() {
        return detail == null ? 0 : detail.getTypeId();
    }

    @Override
    public String toString() {
        // Example: name "order", depth 2, enabled and no detail gives "order/2"; turning it off
        // gives "order/2 (off)".
        return name + '/' + depth + (enabled ? "" : " (off)") + (detail == null ? "" : " " + detail);
    }
}
