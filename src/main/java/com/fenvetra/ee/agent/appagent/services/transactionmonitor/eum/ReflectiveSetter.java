/*
 * Lets EumRule write a string into a target through a named setter, with each implementation
 * handling one setter shape.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** Writes a value through a setter of the target, by name ({@link EumRule#applyValue}): one per setter signature. */
interface ReflectiveSetter {

    void invoke(Object target, String methodName, String value);
}
