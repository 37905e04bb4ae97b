package com.fenvetra.ee.util.javaspecific;

/** A unit of work handed to the agent's schedulers and threads. */
public interface Task extends Runnable {
}
