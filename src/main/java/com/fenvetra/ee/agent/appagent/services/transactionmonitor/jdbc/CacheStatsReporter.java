/*
 * Runnable that writes one info log line with the entry counts of three maps it was given. It
 * keeps references to the maps, not copies, so each run reports their sizes at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Logs the sizes of a shared statement cache (SQL by statement, batches, bind values).
 */
class CacheStatsReporter implements Runnable {
    private static final Logger LOG = Logger.getLogger(CacheStatsReporter.class);
    private final Map<?, ?> sqlByStatement;
    private final Map<?, ?> batches;
    private final Map<?, ?> bindValues;

    CacheStatsReporter(Map<?, ?> sqlByStatement, Map<?, ?> batches, Map<?, ?> bindValues) {
        this.sqlByStatement = sqlByStatement;
        this.batches = batches;
        this.bindValues = bindValues;
    }

    public void run() {
        LOG.info("statement cache: sql=" + sqlByStatement.size() + " batches=" + batches.size() + " binds=" + bindValues.size());
    }
}
