/*
 * Turns each callback of the call-stack tracer into one text line on the given writer, every line
 * starting with "id/requestId: ". With id 5 and request 9, rootFound(frame, 3) writes "5/9: root
 * <frame> at 3". Elements are named by class and method name only, while frames, snapshots and
 * exit calls rely on their own toString. The writer is only flushed here, never closed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.io.PrintWriter;

/**
 * A tracer that writes each step of a call graph's construction to a file, one line a step, for the call graph of
 * one request (CallGraphReporter opens it in the trace directory when debug logging is on).
 */
class ValueFormatter implements CallStackTracer {

    private final PrintWriter out;
    private final String prefix;

    ValueFormatter(PrintWriter out, Object id, Object requestId) {
        this.out = out;
        // Built once, so each line costs a single concatenation with its text.
        this.prefix = id + "/" + requestId + ": ";
    }

    private void line(String text) {
        out.println(prefix + text);
    }

    public void step(String step) {
        line(step);
    }

    public void stepCondition(String step, boolean condition) {
        line(step + ' ' + condition);
    }

    public void stepSnapshot(String step, CallStackSnapshot snapshot) {
        line(step + " sample at " + snapshot.getTimestamp() + " " + snapshot.getFrames());
    }

    public void stepFrame(String step, StackTraceElement frame) {
        line(step + " frame " + frame);
    }

    public void stepElement(String step, CallElement element) {
        line(step + " element " + element.getClassName() + '.' + element.getMethodName());
    }

    public void rootFound(StackTraceElement frame, int index) {
        line("root " + frame + " at " + index);
    }

    public void matched(int index, int depth) {
        line("matched up to frame " + index + ", depth " + depth);
    }

    public void childAdded(CallElement parent, CallElement child) {
        line("child " + child.getClassName() + '.' + child.getMethodName() + " of " + parent.getClassName() + '.'
                + parent.getMethodName());
    }

    public void exitCallAdded(CallElement parent, SnapshotExitCall exitCall) {
        line("exit call " + exitCall + " in " + parent.getClassName() + '.' + parent.getMethodName());
    }

    public void graphUpdated(CallGraph graph, Snapshot.CpuTimeCapture capture) {
        // A null graph is reported as 0 elements rather than failing.
        line("graph of " + (graph != null ? graph.getTotalElementCount() : 0) + " elements (" + capture + ")");
    }

    /**
     * completed, failed and end are the only calls that flush, so lines written between them may
     * sit in the writer's buffer until one of these runs.
     */
    public void completed() {
        line("completed");
        out.flush();
    }

    public void failed(Throwable t) {
        line("failed: " + t);
        out.flush();
    }

    public void end() {
        out.flush();
    }
}
