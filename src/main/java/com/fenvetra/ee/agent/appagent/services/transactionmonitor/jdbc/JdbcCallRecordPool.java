/*
 * Free list of JdbcCallRecord objects. acquire takes a free record or creates a new one. release
 * clears the record and keeps it only while the list holds fewer than JdbcCallRegistry.maxRecords.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.ArrayDeque;

/**
 * Reuses the result-set records of one thread ({@link JdbcCallRegistry} is per thread).
 */
class JdbcCallRecordPool {
    private final ArrayDeque<JdbcCallRecord> free = new ArrayDeque<JdbcCallRecord>();

    JdbcCallRecord acquire() {
        JdbcCallRecord record = free.poll();
        return record != null ? record : new JdbcCallRecord();
    }

    void release(JdbcCallRecord record) {
        record.clear();
        // Records beyond the cap are not kept and are left to the garbage collector.
        if (free.size() < JdbcCallRegistry.maxRecords) {
            free.push(record);
        }
    }
}
