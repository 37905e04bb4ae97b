/*
 * An EnumMap keyed by these iterates them in declaration order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The entries of the EUM metadata a page carries ({@link EumMetadataFormatter}). */
public enum EUMMetadataKey {
    TIMESTAMP, ENTRY, METRIC_STATS, CLEAR, COOKIES, SIZE, CHECKSUM
}
