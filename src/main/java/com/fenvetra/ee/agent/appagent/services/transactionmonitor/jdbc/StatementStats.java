/*
 * Accumulates, for one statement, how often each SQL text was added and the bind-value arrays
 * added with it, plus flags and counters set by callers. addSql feeds a map from SQL text to an
 * occurrence count and bumps the query count. addSqlWithBinds keeps only the latest SQL text and
 * appends its arguments to a bounded list created on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.BoundedList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collector of statistics on statements that were recorded or batched.
 */
public class StatementStats {

	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Maps each distinct SQL text to the number of times addSql has seen it.
	 */
	private Map<String, BatchCountHolder> entries = 
		new BoundedCacheMap<String, BatchCountHolder>(500, strings[1], strings[0]);
	private int queryCount;
	private int updateCount;
	private final boolean prepared;
	private String sql;
	private List<Object[]> batches;
	private boolean masked;
	private int droppedCount;

	public StatementStats(boolean prepared) {
		this.prepared = prepared;
	}

	public Map<String, BatchCountHolder> getBatchStatements() {
		return entries;
	}

	/**
	 * Counts every call in queryCount but each distinct text only once in the map. Adding A, A and
	 * B gives a query count of 3, counts of 2 for A and 1 for B, and a getSqlCount of 2.
	 */
	public void addSql(String queryString) {
		incrementQueryCount();

		if (null == entries) {
			entries = new HashMap<String, BatchCountHolder>(4);
		}

		BatchCountHolder batchCountHolder = entries.get(queryString);
		if (batchCountHolder == null) {
			batchCountHolder = new BatchCountHolder(0);
			entries.put(queryString, batchCountHolder);
		}
		batchCountHolder.incrementAndGet();
	}

	/**
	 * Changes neither queryCount nor the map. The SQL field is overwritten on each call, so
	 * getSqlText reports only the most recent text, while each args array is appended to the list.
	 */
	public void addSqlWithBinds(String sql, Object[] args) {
		this.sql = sql;
		if (null == batches) {
			batches = new BoundedList<Object[]>(4, 500, strings[1], strings[5]);
		}
			
		batches.add(args);
	}

	public int getSqlCount() {
		return entries == null ? 0 : entries.size();
	}


	public int getBindSetCount() {
		return null == batches ? 0 : batches.size();
	}

	public List<Object[]> getBindVariables() {
		return batches;
	}

	/**
	 * Returns the total number of addSql calls, not the number of distinct texts or of bind sets.
	 */
	public int getBatchCount() {
		return queryCount;
	}

	public void incrementQueryCount() {
		queryCount++;
	}

	public void incrementUpdateCount() {
		updateCount++;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public String getSqlText() {
		return sql;
	}

	/** The statements were normalized (literals masked) before they were added. */
	public void markMasked() {
		masked = true;
	}

	public boolean isMonitored() {
		// Returns the flag set by markMasked, which stays false until that method is called.
		return masked;
	}

	/** One more statement was dropped because the batch reached its limit. */
	public void markLimitReached() {
		droppedCount++;
	}

	/**
	 * Counts calls to markLimitReached; nothing in this class calls it.
	 */
	public int getDroppedCount() {
		return droppedCount;
	}

	@Override
	public String toString() {
		return strings[4] +
		entries +
		strings[3] + queryCount +
		strings[2] + batches +
		'}';
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 66;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
