package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Callable;

/** A unit of work that yields a result, handed to the agent's schedulers. */
public interface ResultTask<T> extends Callable<T> {
}
