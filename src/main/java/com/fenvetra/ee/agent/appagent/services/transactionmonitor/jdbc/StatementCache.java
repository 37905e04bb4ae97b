/*
 * Keeps per-statement JDBC state keyed by the statement object: its SQL text, an array of bind
 * values, and the StatementStats that accumulate batches. In enhanced mode it builds three
 * identity-compared maps with CacheBuilder, runs a CacheSweepTask every five seconds, and
 * registers a stats reporter. Otherwise it uses bounded maps sized from the snapshot flush
 * interval. putSql must come first: setBindValue and flushBatch do nothing for a statement whose
 * SQL is not cached. flushBatch moves the current binds into the statement's StatementStats and
 * clears them for the next parameter set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.IdentityBoundedCache;
import com.fenvetra.ee.util.collections.CapacityLimit;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.Map;

class StatementCache
{
    /**
     * Assigned in the static block, which runs after the strings array is filled because static
     * initializers run in textual order.
     */
    private static Logger log;
    /**
     * The cap on overflow info messages, checked against throttle.
     */
    public static final int LOG_LIMIT = 5;
    private final Map<Object, String> sqlByStatement;
    /**
     * One array per statement, sized to the placeholders in its SQL, with 1-based JDBC positions
     * stored at position minus one.
     */
    private Map<Object, Object[]> bindValues;
    private final Map<Object, StatementStats> batches;
    /**
     * A periodic sweep in enhanced mode, and null otherwise, so shutdown only cancels when one
     * exists.
     */
    private final ScheduledTask refreshTask;
    private final boolean useEnhancedCache;
    /**
     * Set by logOverflow and cleared only by reset.
     */
    private boolean overflowed;
    private final SimpleCounter throttle = new SimpleCounter();
    /**
     * Labels for trace and info messages. Indices 7 to 10 name the caches and their shared group.
     */
    private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    static {
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    StatementCache(boolean useEnhancedCache)
    {
        this.useEnhancedCache = useEnhancedCache;
        if (useEnhancedCache) {

            // The maps are bounded at twice the global prepared-statement cache size, while putSql
            // refuses new entries above the un-doubled size. With a configured size of 500, the
            // maps allow 1000 entries but putSql stops at 501.
            int MAX = TransactionMonitorService3.getTransactionMonitor().getMaxPreparedStatementGlobalCacheSize() * 2;
            sqlByStatement = new CacheBuilder()
                    .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                    .withMaxSize(MAX)
                    .withGroup(strings[9])
                    .withName(strings[8])
                    .build();
            bindValues = new CacheBuilder()
                    .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                    .withMaxSize(MAX)
                    .withGroup(strings[9])
                    .withName(strings[7])
                    .build();
            batches = new CacheBuilder()
                    .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                    .withMaxSize(MAX)
                    .withGroup(strings[9])
                    .withName(strings[10])
                    .build();
            // The first sweep runs 5 seconds after construction and then every 5 seconds, until
            // shutdown cancels it.
            refreshTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new CacheSweepTask(this), 5L, 5L, AgentTimeUnit.SECONDS);
            register();
        }
        else {

            // When the monitor asks for an identity cache, the SQL map gets a capacity limit of
            // 200. Otherwise, like the other two maps, it is a BoundedCacheMap. Both variants
            // receive twice the snapshot flush interval and warn when their bound is exceeded.
            if (TransactionMonitorService3.getTransactionMonitor().useIdentityCache()) {
                this.sqlByStatement = new IdentityBoundedCache(
                        new CapacityLimit(200),
                        2 * SnapshotService.flushInterval,
                        BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        strings[9],
                        strings[8]);
            }
            else {
                this.sqlByStatement = new BoundedCacheMap(
                        2 * SnapshotService.flushInterval,
                        BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        strings[9],
                        strings[8]);
            }
            this.bindValues = new BoundedCacheMap(
                    2 * SnapshotService.flushInterval,
                    BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                    strings[9],
                    strings[7]);
            this.batches = new BoundedCacheMap(
                    2 * SnapshotService.flushInterval,
                    BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                    strings[9],
                    strings[10]);
            this.refreshTask = null;
        }
    }

    public boolean isOverflowed(){
        return overflowed;
    }

    void reset()
    {
        this.sqlByStatement.clear();
        this.bindValues.clear();
        this.batches.clear();
        this.overflowed = false;
    }

    private int getCapacity()
    {
        // This is the limit putSql compares against: the global prepared-statement cache size in
        // enhanced mode, or the snapshot flush interval otherwise.
        return this.useEnhancedCache ? TransactionMonitorService3.getTransactionMonitor().getMaxPreparedStatementGlobalCacheSize() : SnapshotService.flushInterval;
    }

    int size()
    {
        return this.useEnhancedCache ? ((Map) this.sqlByStatement).size() :
                                       this.sqlByStatement.size();
    }

    void putSql(Object statement, String sql)
    {
        // The check is strictly greater than, so one entry past capacity is accepted. With
        // capacity 200, the put that grows the map from 200 to 201 succeeds and later puts are
        // refused. A refused put also skips updating SQL for a statement already cached.
        if (size() > getCapacity())
        {
            logOverflow();
            return;
        }
        sqlByStatement.put(statement, sql);
        if (log.isTraceEnabled()) log.trace(strings[24] + sql + strings[1] + strings[23] + System.identityHashCode(statement) + strings[3]);
    }

    /**
     * Marks the cache as overflowed and, while the throttle count is under LOG_LIMIT, logs an info
     * line naming the cache kind. The line carries the current transaction when there is one, else
     * the caller trace context, else a generic message.
     */
    private void logOverflow()
    {
        final boolean branchFlag = AgentFlags.branchFlag;
        overflowed = true;
        if ((throttle.get() < LOG_LIMIT) && (throttle.get() <= LOG_LIMIT))
        {
            String prefix = useEnhancedCache ? strings[13] : strings[12];

            TransactionContext5 ctx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            if (null != ctx){

                log.info(prefix + strings[14] + ctx);
                // With branchFlag false, only the first matching message is logged. When it is
                // set, the later messages are logged too.
                if (!branchFlag) return;

            }
            if (null != TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry()){

                log.info(prefix + strings[15] + ctx);
                if (!branchFlag) return;

            }
            log.info(prefix + strings[11]);
        }
    }

    void remove(Object statement)
    {
        // The statement is removed from all three maps, so none of its bind values or batch stats
        // outlive its SQL entry.
        String sql = sqlByStatement.remove(statement);
        if (log.isTraceEnabled()) {
            log.trace(strings[22] + System.identityHashCode(statement) + strings[1] + strings[21] + sql + strings[20]);
        }
        bindValues.remove(statement);
        batches.remove(statement);
    }

    String getSql(Object statement)
    {
        String sql = sqlByStatement.get(statement);
        if (log.isTraceEnabled()) {
            log.trace(strings[19] + sql + strings[1] + strings[0] + System.identityHashCode(statement) + strings[20]);
        }
        return sql;
    }

    void setBindValue(Object statement, Integer position, Object o)
    {
        // Bind values are kept only for statements whose SQL was cached by putSql. The array is
        // created on the first value, sized by counting placeholders in that SQL.
        String sql = sqlByStatement.get(statement);
        if (sql != null) {
            Object[] currentBindValues = bindValues.get(statement);
            if (null == currentBindValues) {
                currentBindValues = new Object[SqlStatementParser.countBindVariables(sql)];
                bindValues.put(statement, currentBindValues);
            }
            // JDBC positions start at 1. With three placeholders, position 1 goes to index 0,
            // while positions 0 and 4 fall outside the array and are ignored.
            int pos = position - 1;
            if ((pos >= 0) && (pos < currentBindValues.length)) {
                currentBindValues[pos] = o;
                if (log.isTraceEnabled()) log.trace(strings[17] + System.identityHashCode(statement) + strings[1] + strings[16] + CollectionUtils2.toDisplayString(currentBindValues) + strings[3]);
            }
        }
    }

    Object[] getBindValues(Object statement) {
        return bindValues.get(statement);
    }

    /**
     * Creates stats for a statement on first use. For existing stats it returns null once the SQL,
     * bind-set or batch count reaches SnapshotService.maxStackFrames, after marking the limit
     * reached. For example, with maxStackFrames 20 and 20 SQL entries already recorded, the caller
     * drops the new entry.
     */
    private StatementStats acquireBatch(Object statement, boolean checkLimit) {
        final boolean branchFlag = AgentFlags.branchFlag;
        StatementStats stats = batches.get(statement);
        if (stats == null) {
            stats = new StatementStats(checkLimit);
            batches.put(statement, stats);
            // With branchFlag false, freshly created stats skip the limit check.
            if (!branchFlag) return stats;
        }
        if ( (stats.getSqlCount() >= SnapshotService.maxStackFrames) ||
             (stats.getBindSetCount() >= SnapshotService.maxStackFrames) ||
             (stats.getBatchCount() >= SnapshotService.maxStackFrames) ) {
            stats.markLimitReached();
            return null;
        }
        return stats;
    }

    void addBatch(Object statement, String sql) {
        StatementStats stats = acquireBatch(statement, true);
        if (stats == null) {
            return;
        }
        // With raw SQL disabled, the text is normalized by SQLTokenizer before storing and the
        // stats are marked as masked.
        if (!RawSqlConfigListener.isRawSqlEnabled()) {
            SQLTokenizer tokenizer = new SQLTokenizer(sql);
            sql = tokenizer.getNormalizedSql();
            stats.markMasked();
        }
        stats.addSql(sql);
        if (log.isTraceEnabled()) {
            log.trace(strings[6] + sql + strings[1] + strings[18] + System.identityHashCode(statement) + strings[3]);
        }
    }

    void flushBatch(Object statement)
    {
        final boolean branchFlag = AgentFlags.branchFlag;
        // Only statements with cached SQL can record a flushed parameter set.
        String sql = sqlByStatement.get(statement);
        if (sql == null) {
            return;
        }
        StatementStats stats = acquireBatch(statement, false);
        if (stats == null){
            return;
        }

        // The current values are copied into a fresh array and each original slot is set to null,
        // so the next parameter set starts empty while the recorded copy keeps its values. With
        // branchFlag false, the loop covers every element.
        Object[] binds = bindValues.get(statement);
        if (null != binds) {
            Object[] shallowArrayCopy = new Object[binds.length];
            int i = 0;
            do{
                if (i >= binds.length) break;
                shallowArrayCopy[i] = binds[i];
                binds[i] = null;
                i++;
                if (branchFlag) break;
            }while (true);
            stats.addSqlWithBinds(sql, shallowArrayCopy);
            if (branchFlag)
                stats.addSql(sql);
        } else {
            stats.addSql(sql);
        }
        if (log.isTraceEnabled()) log.trace(strings[6] + sql + strings[5] + CollectionUtils2.toDisplayString(binds) + strings[1] + strings[4] +
                System.identityHashCode(statement) + strings[3]);
    }

    StatementStats getBatch(Object statement) {
        StatementStats retVal = batches.get(statement);
        if (log.isTraceEnabled()) log.trace(strings[2] + retVal + strings[1] + strings[0] + System.identityHashCode(statement) + "");
        return retVal;
    }

    /**
     * Discarding a batch also drops the pending bind values, so a new batch starts with no
     * leftover parameters.
     */
    void removeBatch(Object statement) {
        batches.remove(statement);
        removeBindValues(statement);
    }

    void removeBindValues(Object statement) {
        bindValues.remove(statement);
    }

    /**
     * Clears all maps first, then cancels the sweep without interrupting a run in progress.
     */
    void shutdown() {
        reset();
        if (refreshTask != null) refreshTask.cancel(false);
    }

    /**
     * Only enhanced mode registers the reporter, which receives the three live maps.
     */
    private void register()
    {
        TransactionMonitorService3.getTransactionMonitor().registerStatsReporter(
                new CacheStatsReporter(
                        sqlByStatement, batches, bindValues));
    }

    /**
     * These return the live maps, not copies, so changes made through them affect the cache.
     */
    static Map getSqlMap(StatementCache statementCache) {
        return statementCache.sqlByStatement;
    }
    static Map getBindMap(StatementCache statementCache) {
        return statementCache.bindValues;
    }
    static Map getBatchMap(StatementCache statementCache) {
        return statementCache.batches;
    }

    // Private decoding methods
    private static char[] decodeChars(String chars){
        char[] charArray = chars.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 0x7A;
        return charArray;
    }
    /**
     * XORs each character in place with a five-entry key indexed by position modulo 5, then
     * interns the result.
     */
    private static String decodeString(char[] charArray){
        int i = 0;
        for (int l = charArray.length; l > i; i++){
            charArray[i] ^= new int[] {'A', 'm', 0x15, 'c', 'z'}[i % 5];
        }
        return new String(charArray).intern();
    }
}
