/*
 * Keeps a confirmed set of tracked request ids, which is rebuilt through a staging map. A refresh
 * calls beginPending, then updateEntry for each id, then commitPending. updateEntry and
 * commitPending throw IllegalStateException when no staging is open. isTracked reads only the
 * confirmed set. release uses a separate pending map and asks the transaction registry to mark ids
 * fetched when they are not confirmed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class EumRequestTracker {
  private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));

  /**
   * Only commitPending changes this set, by clearing it and copying the staged ids in.
   */
  private ActiveRequestMap<Long, String> confirmedIds = new ActiveRequestMap();
  private ActiveRequestMap<Long, String> pendingIds = new ActiveRequestMap();
  /**
   * Null except between beginPending and commitPending.
   */
  private Map<Long, String> stagedIds = null;
 

  /**
   * Logs when the requested state differs from the confirmed one. Only tracked ids are staged, so
   * an id passed with false is dropped at the next commit. Example: id 4 is confirmed,
   * updateEntry(4, false) logs true to false, and commitPending removes 4.
   */
  public void updateEntry(Long id, boolean tracked) {
    if (this.stagedIds == null) {
      throw new IllegalStateException(messages[0]);
    }

    boolean previous = isTracked(id.longValue());
    if (tracked != previous) {
      logger.info(messages[1] + id + messages[2] + previous + messages[3] + tracked + "");
    }

    if (tracked)
      this.stagedIds.put(id, "");
  }

  public boolean isTracked(long id)
  {
    return this.confirmedIds.containsKey(Long.valueOf(id));
  }

  /**
   * After the copy, staging is closed, so the next refresh needs another beginPending.
   */
  public void commitPending() {
    if (this.stagedIds == null) {
      throw new IllegalStateException(messages[0]);
    }
    this.confirmedIds.clear();
    this.confirmedIds.putAll(this.stagedIds);
    this.stagedIds = null;
  }

  /**
   * A fresh map replaces any unfinished staging and throws away the entries it had collected.
   */
  public void beginPending() {
    this.stagedIds = new HashMap();
  }

  /**
   * Zero, negative and confirmed ids return false. Any other id returns true and ends up in the
   * pending map.
   */
  private boolean shouldTrack(long id) {
    if (id <= 0L) {
      return false;
    }
    if (isTracked(id)) {
      return false;
    }

    if (this.pendingIds.containsKey(Long.valueOf(id))) {
      return true;
    }

    this.pendingIds.put(Long.valueOf(id), "");

    return true;
  }

  /**
   * Example: release(7) with 7 unconfirmed adds it to pending, removes it, and marks 7 fetched.
   * release(0), or a confirmed id, does nothing.
   */
  public void release(long id)
  {
    if (!shouldTrack(id)) {
      return;
    }

    this.pendingIds.remove(Long.valueOf(id));

    if (!isTracked(id))
      TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().markFetched(id);
  }

  // Decodes the obfuscated string constants.
  private static char[] decodeChars(String encodedString)
  {
    char[] charArray = encodedString.toCharArray();
    if (charArray.length == 1) {
      charArray[0] ^= '<';
    }
    return charArray; }

  private static String decodeString(char[] charString) {
    for (int i = 0; charString.length > i; i++) {
      int xorNum = 99;
      switch (i % 5) {
      case 0:
        xorNum = 48; break;
      case 1:
        xorNum = 94; break;
      case 2:
        xorNum = 92; break;
      case 3:
        xorNum = 121; break;
      default:
        xorNum = 60;
      }
      charString[i] = ((char)(charString[i] ^ xorNum));
    }

    return new String(charString).intern();
  }

  private static final String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
}
