/*
 * Keeps one JdbcStatementStatistics per JDBC connection. Whichever of recordElapsed or recordQuery
 * first sees a connection creates its statistics, and both methods then feed durations and
 * statement keys into it. Callers read the result with getTracker and drop an entry explicitly
 * with removeTracker. logStats writes the collected durations and keys at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.Iterator;

public class ConnectionTracker2 {
   /**
    * Keys are compared by identity, so two distinct Connection objects that are equal() still get
    * separate statistics.
    */
   private ConcurrentReferenceHashMap<Connection, JdbcStatementStatistics> trackers;
   private static final String[] strings = {decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars(""))};
   private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));


   public ConnectionTracker2() {
      this.trackers = new ConcurrentReferenceHashMap(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
   }

   /**
    * Adds elapsed to the connection's running duration. The name is used only when this call
    * creates the statistics object, so later calls with a different name leave the stored name as
    * it was.
    */
   public void recordElapsed(Connection connection, String name, long elapsed) {
      JdbcStatementStatistics tracker = this.trackers.get(connection);
      if(tracker == null) {
         tracker = new JdbcStatementStatistics(name);
         if(log.isDebugEnabled()) {
            log.debug(strings[2] + connection + "");
         }

         this.trackers.put(connection, tracker);
      }

      tracker.addDuration(elapsed);
   }

   /**
    * Records one statement key and its display name against the connection. It creates the
    * statistics on first use exactly as recordElapsed does, so either method may be the first
    * called for a connection.
    */
   public void recordQuery(Connection connection, String name, String key, String displayName) {
      JdbcStatementStatistics tracker = this.trackers.get(connection);
      if(tracker == null) {
         tracker = new JdbcStatementStatistics(name);
         if(log.isDebugEnabled()) {
            log.debug(strings[1] + connection + strings[0] + key + "");
         }

         this.trackers.put(connection, tracker);
      }

      tracker.recordStatement(key, displayName);
   }

   public JdbcStatementStatistics getTracker(Connection connection) {
      // Returns null for a connection that has never been recorded or has been removed.
      return this.trackers.get(connection);
   }

   public void removeTracker(Connection connection) {
      this.trackers.remove(connection);
   }

   /**
    * Produces output only when debug logging is enabled. For each connection it visits, it looks
    * the entry up again to log its accumulated duration and then its keys.
    */
   public void logStats() {
      int guard = AgentFlags.iterationGuard;
      if(log.isDebugEnabled()) {
         log.debug(strings[6]);
         Iterator iter = this.trackers.keySet().iterator();

         do {
            if(!iter.hasNext()) {
               break;
            }

            Connection c = (Connection)iter.next();
            log.debug(strings[4] + c);
            log.debug(strings[3] + (this.trackers.get(c)).getDuration());
            log.debug(strings[5] + (this.trackers.get(c)).getKeys());
         } while(guard == 0);
      }

   }

   /**
    * Applies an extra XOR only when the input has exactly one character; input of any other length
    * is passed on unchanged to decodeString.
    */
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x3e;
      }
      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 109;
               break;
            case 1:
               key = 30;
               break;
            case 2:
               key = 32;
               break;
            case 3:
               key = 102;
               break;
            default:
               key = 62;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }
}
