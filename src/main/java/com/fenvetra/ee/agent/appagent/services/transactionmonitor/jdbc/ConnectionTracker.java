/*
 * Keeps per-thread JDBC bookkeeping behind one facade: SQL text per connection, bind values per
 * statement and batch statistics per statement. Each call fetches the state through
 * getOrCreateState and hands one operation to it. Connection SQL is recorded and dropped only for
 * calls flagged as transactional. Lookups that find nothing go through a throttled warning.
 * register installs a JdbcStatsCollector as the delegate of JdbcTransactionContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import org.apache.log4j.Logger;

public class ConnectionTracker extends AbstractJdbcStateHolder {

  private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
  private final SimpleCounter debugLevelProbe = new SimpleCounter();
  public static final int LEVEL_THRESHOLD = 5;

  private static final String[] messages = {
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars(""))
  };

  public ConnectionTracker(ThreadLocalHolder<StatementCache> sessionCache) {
    super(sessionCache);
  }

  /**
   * Non-transactional calls are ignored, so getSqlText later returns null for such a connection
   * and logs a miss.
   */
  public void trackName(Object connection, String sql, boolean isTx) {
    if (isTx) getOrCreateState().putSql(connection, sql);
  }

  public void untrack(Object connection, boolean isTx) {
    if (isTx) getOrCreateState().remove(connection);
  }

  public String getSqlText(Object o) {
    String str = getOrCreateState().getSql(o);
    if (str == null) logMissing(o);
    return str;
  }

  public void setParameter(Object statement, Integer position, Object value) {
    getOrCreateState().setBindValue(statement, position, value);
  }

  public void remove(Object statement) {
    getOrCreateState().removeBindValues(statement);
  }

  public Object[] getParameters(Object statement) {
    return getOrCreateState().getBindValues(statement);
  }

  public void setSql(Object statement, String sql) {
    getOrCreateState().addBatch(statement, sql);
  }

  public void clear(Object statement) {
    getOrCreateState().flushBatch(statement);
  }

  public void reset(Object statement) {
    getOrCreateState().removeBatch(statement);
  }

  public StatementStats getState(Object statement) {
    StatementStats stats = getOrCreateState().getBatch(statement);
    if (stats == null) logMissing(statement);
    return stats;
  }

  public void clearAll() {
    clearCache();
  }

  public void untrackThread(Thread t) {
    cleanupThread(t);
  }

  public void finish() {
    flushState();
  }

  public JdbcDelegate createContext() {
    return new DefaultJdbcDelegate(sessionCache);
  }

  /**
   * Returns a constant false for every instance.
   */
  public boolean isSupported() {
    return false;
  }

  public void register() {
    JdbcTransactionContext.setDelegate(new JdbcStatsCollector());
  }

  /**
   * Skips the warning once the state reports overflow. Otherwise it warns only while the probe
   * counter is at most LEVEL_THRESHOLD (5), and the message carries the current state size and the
   * key that was missing.
   */
  private void logMissing(Object conn) {
    if (getOrCreateState().isOverflowed()) return;
    if (debugLevelProbe.get() <= LEVEL_THRESHOLD &&
            debugLevelProbe.get() <= LEVEL_THRESHOLD) {
      LOG.warn(messages[2] + getOrCreateState().size() + messages[1] + messages[0] + conn + "");
    }
  }
  private static char[] decodeChars(String s){ char[] cs = s.toCharArray();
        if (cs.length == 1) { cs[0] = ((char)(cs[0] ^ ' '));}
      return cs;}

  /**
   * Rewrites the given array in place, combining each character with hash of its index. It then
   * interns the result so repeated values share one String instance.
   */
  private static String decodeString(char[] src) {
    for (int i = 0, len = src.length; i < len; src[i] = (char) (src[i] ^ hash(i++))) ;
    return new String(src).intern();
  }

  private static int hash(int i) {
    switch (i % 5) {
    case 0:
      return 43;
    case 1:
      return 76;
    case 2:
      return 89;
    case 3:
      return 97;
    default:
      return 32;
    }
  }
}
