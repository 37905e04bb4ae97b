/*
 * Abstract over the host type: each subclass converts text into its stored type T and writes it
 * into the host object. Callers read the surrounding text from getPrefix and getSuffix and must
 * handle ReflectionException2 from transform and setValue.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

/**
 * A value written around an insertion point: the part before it (prefix) and after it (suffix), how a text becomes
 * the value written, and how it is written into the host object.
 */
abstract class ValueSplitter<T> {

    public abstract T transform(String value) throws ReflectionException2;

    public abstract void setValue(Object source, T value) throws ReflectionException2;

    public abstract String getPrefix();

    public abstract String getSuffix();
}
