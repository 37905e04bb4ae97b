/*
 * Intercepts plain JDBC statement calls, where the SQL arrives as the first argument, and fills
 * the snapshot exit call with that SQL and a property array. The array always holds the statement
 * type and a shared fixed property. It then adds the connection id when positive and the
 * connection URL when known. buildExitInfo supplies bind info for the same SQL with no bind
 * values, and trace logging describes the statement when enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class StatementInterceptor extends JdbcStatementInterceptor {
   private static final String description;
   private static final String name;
   public static final int interceptorId;
   private static NameValuePair staticProperty;
   private static final Logger log;
   private static final String[] strings;

   /**
    * Expects args[0] to be the SQL String; a null or non-String first argument throws here.
    * Trimming keeps leading and trailing whitespace out of the stored text.
    */
   protected StatementBindInfo buildExitInfo(Object caller, Object[] args, int index) {
      String sql = ((String)args[0]).trim();
      return new StatementBindInfo(sql, null, index);
   }

   @Override
   protected void addSnapshotDetails(TransactionRecord record, Object caller, String klass, String method, Object[] args, Throwable throwable, Object res, SnapshotExitCall call) {
      String sql = ((String)args[0]).trim();
      String type = SqlStatementParser.getStatementType(sql);
      call.setDetailString(sql);
      // An id of zero or less counts as unknown and is left out of the properties.
      long id = AbstractConnectionIdReader.getReader(caller).getConnectionId(caller);
      String url = this.getConnectionUrl(caller, args, res);
      // Sizes the array exactly: two fixed slots, plus one for a positive id and one for a
      // non-null URL. For example, id 42 with a URL gives 4 slots, id 0 with a URL gives 3, and id
      // 0 without a URL gives 2.
      int count = 2;
      if(url != null) {
         count += 1;
      }

      if(id > 0L) {
         count += 1;
      }

      NameValuePair[] pairs = new NameValuePair[count];
      pairs[0] = new NameValuePair(strings[3], type);
      pairs[1] = staticProperty;
      if(id > 0L) {
         pairs[2] = new NameValuePair(strings[5], Long.valueOf(id));
      }

      if(url != null) {
         // The URL takes the last slot, index 3 when the id holds index 2 and index 2 otherwise,
         // so no slot is left null.
         pairs[id > 0L?3:2] = new NameValuePair(strings[6], url);
      }

      call.setProperties(pairs);
      // On the trace path, bind info is built from the SQL and the call's elapsed milliseconds
      // only to describe the statement in the log; the exit call is not changed.
      if(log.isTraceEnabled()) {
    	  StatementBindInfo info = new StatementBindInfo(sql, null, call.getTimeTakenInMillis());
    	  ExitCallProperties statementInfo  = SqlStatementParser.createStatementInfo(info);
         log.trace(strings[1] + klass + "" + method + strings[4] + statementInfo.describe() + strings[2] + strings[0] + type + strings[7] + id + "");
      }

   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   static {
      String[] decoded = new String[10];
      description = decodeString(decodeChars(""));
      name = decodeString(decodeChars(""));
      decoded[0] = decodeString(decodeChars(""));
      decoded[1] = decodeString(decodeChars(""));
      decoded[2] = decodeString(decodeChars(""));
      decoded[3] = decodeString(decodeChars(""));
      decoded[4] = decodeString(decodeChars(""));
      decoded[5] = decodeString(decodeChars(""));
      decoded[6] = decodeString(decodeChars(""));
      decoded[7] = decodeString(decodeChars(""));
      decoded[8] = decodeString(decodeChars(""));
      decoded[9] = decodeString(decodeChars(""));
      strings = decoded;
      log = Logger.getLogger(decodeString(decodeChars("")));
      interceptorId = FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();
      // Built once here and placed at pairs[1] of every property array this class produces, so all
      // those arrays share this one instance.
      staticProperty = new NameValuePair(strings[8], strings[9]);
   }

   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x35;
      }
      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 1;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 74;
               break;
            case 3:
               key = 37;
               break;
            default:
               key = 53;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
