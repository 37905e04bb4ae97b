/*
 * Wraps a frame array without copying it and reverses its order on read: for an array of length 3,
 * get(0) returns frames[2] and get(2) returns frames[0]; an index outside 0 to size()-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * The frames of a sampled stack, outermost (the thread's entry) first: Thread.getStackTrace() gives them innermost
 * first, so this view reads the array from its end.
 */
public class StackTraceArray<T> {

    private final T[] frames;

    public StackTraceArray(T[] frames) {
        this.frames = frames;
    }

    public T get(int index) {
        return frames[frames.length - 1 - index];
    }

    public int size() {
        return frames.length;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < frames.length; i++) {
            // Lists the frames in get order, so the outermost frame comes first.
            sb.append(i == 0 ? "" : ", ").append(get(i));
        }
        return sb.append(']').toString();
    }
}
