/*
 * Single-method interface through which an implementation supplies a string value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/** The value a session's id attribute is set to (http.servlet.ReflectionHelper.invokeSetter). */
public interface SessionIdAccessor {

    String getValue();
}
