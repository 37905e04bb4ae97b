/*
 * Gives the bytecode-instrumentation tests a visible trace: every begin and end of a bound call
 * appends a line to one static list. The nested Failing variant throws from begin to check that a
 * faulty interceptor stops neither the call nor the other interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test interceptor: records the begin (with the parameters) and the end (with the state its begin returned, the
 * return value and the exception's message) of each call it is bound to.
 */
public class RecordingInterceptor extends AbstractBciInterceptor {

    /**
     * The list is static and synchronized so engine callbacks can add from any thread; the tests
     * clear it after each run.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int siteId) {
        events.add("begin " + methodName + Arrays.toString(paramValues));
        // The returned string comes back as the state argument of the matching end, which lets a
        // test check that the two calls were paired.
        return "state-" + methodName;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int siteId) {
        events.add("end " + state + " " + returnValue + " " + (thrown == null ? "-" : thrown.getMessage()));
    }

    public int getInterceptorId() {
        return 0;
    }

    public String getName() {
        return "recorder";
    }

    public String getDescription() {
        return "records calls";
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /** One whose begin fails, run before the others. */
    public static class Failing extends RecordingInterceptor {
        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int siteId) {
            throw new IllegalStateException("interceptor fault");
        }

        /**
         * High priority so that, as the tests expect, it runs before the RecordingInterceptor
         * bound beside it; its begin throws before recording, and the tests expect no end line
         * from it.
         */
        public int getPriority() {
            return 9000;
        }
    }
}
