/*
 * Immutable pair built only through wrap. The flag is read nowhere but toString, which appends "+"
 * when it is set: wrap("tx", true) prints tx+ and wrap(null, false) prints null.
 */
package com.fenvetra.ee.agent.util;

/**
 * The state an interceptor's begin callback hands to its end callback, with a flag the interceptor set on the way
 * (for instance, that it started the transaction).
 */
public final class ResultWrapper {

    private final Object result;
    private final boolean flag;

    private ResultWrapper(Object result, boolean flag) {
        this.result = result;
        this.flag = flag;
    }

    public static ResultWrapper wrap(Object result, boolean flag) {
        return new ResultWrapper(result, flag);
    }

    public Object getResult() {
        return result;
    }

    @Override
    public String toString() {
        return result + (flag ? "+" : "");
    }
}
