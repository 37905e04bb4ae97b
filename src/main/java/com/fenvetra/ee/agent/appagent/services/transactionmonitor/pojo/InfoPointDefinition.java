/*
 * Holds an information point's configuration and its live metrics, identified by id alone, so a
 * new definition with the same id equals the bound one. When the configuration changes,
 * needsRebinding tells whether the instrumented method moved. If it did not, updateFrom copies the
 * new settings in and the binding stays. Metrics are set from outside, cleared on every life-cycle
 * event while the point is configured, and dropped for good by release.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * An information point the controller configured: a method whose calls are counted and timed, and whose values are
 * gathered into the point's metrics. It is the handle of the point's binding (the interceptor finds it through the
 * site's bindings); two definitions with the same id are the same point.
 */
public class InfoPointDefinition implements InterceptorHandle, Observer {

    /**
     * A shared empty array, so getMetricDefinitions never returns null.
     */
    private static final InfoPointMetricDefinition[] NO_METRICS = new InfoPointMetricDefinition[0];

    /**
     * Must not be null, because equals and hashCode dereference it.
     */
    private final String id;
    private volatile String name;
    private volatile POJOMethodDefinition methodDefinition;
    private volatile InfoPointMetricDefinition[] metricDefinitions = NO_METRICS;
    private volatile TransactionMetrics metrics;
    /**
     * Once set, update() no longer clears metrics, and nothing here resets the flag.
     */
    private volatile boolean released;

    public InfoPointDefinition(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    /** The conditions on the call (arguments, return value...) the point counts only when they hold. */
    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        // Reads the volatile field once, so a concurrent setMethodDefinition cannot null it
        // between the check and the call.
        POJOMethodDefinition definition = methodDefinition;
        return definition == null ? null : definition.getMatchConditions();
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public void setMetricDefinitions(InfoPointMetricDefinition[] metricDefinitions) {
        this.metricDefinitions = metricDefinitions == null ? NO_METRICS : metricDefinitions;
    }

    /** The point's id, as snapshots list the points a call went through. */
    public String getSnapshotId() {
        return id;
    }

    public TransactionMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(TransactionMetrics metrics) {
        this.metrics = metrics;
    }

    /** Whether the other definition instruments another method, so that its binding has to be replaced. */
    public boolean needsRebinding(InfoPointDefinition other) {
        POJOMethodDefinition mine = methodDefinition;
        POJOMethodDefinition theirs = other.methodDefinition;
        // When either side has no method, rebinding is needed unless both sides have none.
        if (mine == null || theirs == null) {
            return mine != theirs;
        }
        // Name and metric changes do not count here. For example, the same class and method with
        // parameter types [String] against [String, int] gives true.
        return !equal(mine.getClassName(), theirs.getClassName()) || !equal(mine.getMethodName(), theirs.getMethodName())
                || !equal(mine.getMatchType(), theirs.getMatchType())
                || !Arrays.equals(mine.getMethodParameterTypes(), theirs.getMethodParameterTypes());
    }

    /** Takes the other definition's name, conditions and metrics, keeping this point's binding. */
    public void updateFrom(InfoPointDefinition other) {
        // Metrics, id and released are kept, so collected data survives the update.
        this.name = other.name;
        this.methodDefinition = other.methodDefinition;
        this.metricDefinitions = other.metricDefinitions;
    }

    /** The point is no longer configured: its metrics are dropped. */
    public void release() {
        released = true;
        metrics = null;
    }

    /** The agent's life cycle changed (re-registration...): the point's metrics are made again on their next use. */
    @Override
    public void update(Observable observable, Object event) {
        // A released point keeps null metrics, while a live one loses them until they are set
        // again.
        if (!released) {
            metrics = null;
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared; a null argument or another type is not equal.
        return o instanceof InfoPointDefinition && id.equals(((InfoPointDefinition) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Prints "null[id]" before a name is set.
        return name + '[' + id + ']';
    }
}
