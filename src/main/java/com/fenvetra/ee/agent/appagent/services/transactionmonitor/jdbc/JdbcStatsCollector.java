/*
 * Implements JdbcDelegate by forwarding its tracking calls to one StatementCache, mapping SQL
 * text, bind values and batch state onto the cache's matching operations. When a lookup of SQL
 * text or batch state finds nothing, it may log a warning. createContext returns this same object,
 * so every context handed out shares the one cache, while register, untrackThread and finish do
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import org.apache.log4j.Logger;

/**
 * This will collect statistics for jdbc calls. The statement cache is
 * maintained outside this class.
 */

public class JdbcStatsCollector implements JdbcDelegate {
	private static final String[] strings = {decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars(""))};
	private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
	private final StatementCache cache;
	private final SimpleCounter counter = new SimpleCounter();

	public JdbcStatsCollector() {
		this(new StatementCache(true));
	}

	public JdbcStatsCollector(StatementCache cache) {
		this.cache = cache;
	}

	/**
	 * The deliberate flag is ignored; the SQL is stored under keyName whatever its value.
	 */
	public void trackName(Object keyName, String value , boolean deliberate) {
		cache.putSql(keyName, value);
	}

	/**
	 * The boolean argument has no effect; the key's cached entry is removed either way.
	 */
	public void untrack(Object keyName, boolean value) {
		cache.remove(keyName);
	}

	/**
	 * Returns null when nothing is cached for keyName, after a possible warning, so callers must
	 * handle null.
	 */
	public String getSqlText(Object keyName) {
		String ret = cache.getSql(keyName);
		if (ret == null) {
			warnMissing(keyName);
		}
		return ret;
	}

	public void setParameter(Object keyName, Integer index, Object value) {
		cache.setBindValue(keyName, index, value);
	}

	public void remove(Object keyName) {
		cache.removeBindValues(keyName);
	}

	public Object[] getParameters(Object keyName) {
		return cache.getBindValues(keyName);
	}

	/**
	 * Adds value to the key's batch through addBatch, not through putSql as trackName does.
	 */
	public void setSql(Object keyName, String value) {
		cache.addBatch(keyName, value);
	}

	public void clear(Object keyName) {
		cache.flushBatch(keyName);
	}

	/**
	 * Drops the key's batch through removeBatch, whereas clear goes through flushBatch.
	 */
	public void reset(Object keyName) {
		cache.removeBatch(keyName);
	}

	/**
	 * Returns the batch statistics for keyName, or null after a possible warning when the cache
	 * holds none.
	 */
	public StatementStats getState(Object keyName) {
		StatementStats ret = cache.getBatch(keyName);
		if (ret == null) {
			warnMissing(keyName);
		}
		return ret;
	}

	public JdbcDelegate createContext() {
		return this;
	}

	public boolean isSupported() {
		return true;
	}

	public void register() {
	}

	public void clearAll() {
		cache.reset();
	}

	public void untrackThread(Thread thread) {
		//Nothing needed
	}

	public void finish() {
	}

	/**
	 * Logs the cache size and the missing key, but only while the cache reports that it has not
	 * overflowed and the counter is at most 5.
	 */
	private void warnMissing(Object keyName) {
		if (!cache.isOverflowed() && counter.get() <= 5 && counter.get() <= 5) {
			log.warn(strings[0] + cache.size() + strings[1] + strings[2] + keyName + "");
		}
	}

	 
	public ThreadLocalHolder<StatementCache> getCache() {
		return null;
	}

	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 9;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 9;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	 
}
