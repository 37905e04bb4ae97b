/*
 * Declares read-only accessors for one node's socket statistics, with counts as int and bytes and
 * times as long, plus whether a snapshot exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The socket activity recorded for a node of a snapshot (an exit call's record): reads and writes, their bytes and
 * time.
 */
public interface TransactionNodeApi {

    boolean hasSnapshot();

    int getSocketReadCount();

    long getSocketBytesRead();

    long getSocketReadTime();

    int getSocketWriteCount();

    long getSocketBytesWritten();

    long getSocketWriteTime();
}
