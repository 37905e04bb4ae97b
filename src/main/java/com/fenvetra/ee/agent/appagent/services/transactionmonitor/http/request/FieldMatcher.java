/*
 * Walks a fixed chain of reflective reads starting from an object and reports whether the last
 * value read is Boolean.TRUE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Reads whether a container request has already parsed its parameters, so that the agent may read them without
 * consuming the request's body: a chain of steps, each {access type, name}
 * ({@link WrappedServletRequestParamSafetyTester.AccessType}), whose last value is the container's flag.
 */
class FieldMatcher {

    private final String[][] steps;

    FieldMatcher(String[]... steps) {
        this.steps = steps;
    }

    boolean matches(Object instance) throws ReflectionException2 {
        Object value = instance;
        for (String[] step : steps) {
            // A null at any point in the chain, the starting instance included, gives false
            // instead of an exception.
            if (value == null) {
                return false;
            }
            // A step whose first element is METHOD invokes the named method; any other first
            // element reads the named field.
            if (WrappedServletRequestParamSafetyTester.AccessType.METHOD.toString().equals(step[0])) {
                value = ReflectionUtil.invokeMethod(value, step[1]);
            } else {
                value = ReflectionUtil.getFieldValue(value, step[1]);
            }
        }
        // Also false for a value that is not a Boolean.
        return Boolean.TRUE.equals(value);
    }
}
