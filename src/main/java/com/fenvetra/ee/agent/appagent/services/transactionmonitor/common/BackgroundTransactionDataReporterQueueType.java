/*
 * Package-private, so only this package can name the constants; their lower-case names are what
 * name() and valueOf use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How a background recorder hands the values it is given to its flush task: blocking queues of entries, per-thread
 * batches into ring buffers, or ring buffers filled one value at a time (BackgroundMetricRecorder uses circular and
 * normal, BackgroundTransactionDataReporter circular and bucket).
 */
enum BackgroundTransactionDataReporterQueueType {
    circular, normal, bucket
}
