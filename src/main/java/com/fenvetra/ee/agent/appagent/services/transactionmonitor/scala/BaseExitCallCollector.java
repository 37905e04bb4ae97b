/*
 * An identity collector: apply returns its argument unchanged, null included.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** The collector that hands the object on as it is. */
class BaseExitCallCollector implements ExitCallCollector {
    public Object apply(Object element) {
        return element;
    }
}
