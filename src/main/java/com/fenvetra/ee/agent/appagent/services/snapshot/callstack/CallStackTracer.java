/*
 * Hook interface the graph builder calls at each step. DEFAULT is a stateless shared no-op, so the
 * builder can always call a tracer without a null check and pays only empty method calls when
 * tracing is off. Every method only reports; none returns a value that could steer the build.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Follows the steps of a call graph's construction (SnapshotCallGraphBuilder), for debugging: the samples taken in,
 * the frames matched and appended, the elements and exit calls added. DEFAULT follows nothing.
 */
public interface CallStackTracer {

    /**
     * Anonymous implementation with empty bodies; its single instance is shared by every builder
     * that has no tracer.
     */
    CallStackTracer DEFAULT = new CallStackTracer() {
        public void step(String step) { }
        public void stepCondition(String step, boolean condition) { }
        public void stepSnapshot(String step, CallStackSnapshot snapshot) { }
        public void stepFrame(String step, StackTraceElement frame) { }
        public void stepElement(String step, CallElement element) { }
        public void rootFound(StackTraceElement frame, int index) { }
        public void matched(int index, int depth) { }
        public void childAdded(CallElement parent, CallElement child) { }
        public void exitCallAdded(CallElement parent, SnapshotExitCall exitCall) { }
        public void graphUpdated(CallGraph graph, Snapshot.CpuTimeCapture capture) { }
        public void completed() { }
        public void failed(Throwable t) { }
        public void end() { }
    };

    void step(String step);

    void stepCondition(String step, boolean condition);

    void stepSnapshot(String step, CallStackSnapshot snapshot);

    void stepFrame(String step, StackTraceElement frame);

    void stepElement(String step, CallElement element);

    /**
     * Reports the frame where the graph root was found, with its index.
     */
    void rootFound(StackTraceElement frame, int index);

    void matched(int index, int depth);

    void childAdded(CallElement parent, CallElement child);

    void exitCallAdded(CallElement parent, SnapshotExitCall exitCall);

    /**
     * Reports the graph after an update, with the CPU-time capture that went with it.
     */
    void graphUpdated(CallGraph graph, Snapshot.CpuTimeCapture capture);

    void completed();

    void failed(Throwable t);

    /** The end of one run of the builder. */
    void end();
}
