/*
 * Extends the prepared-statement interceptor so that, when a tracked method ends inside an active
 * transaction, the statement's connection is tagged with that transaction before the parent's end
 * handling runs. It also appends the connection URL to the properties the parent reports. The
 * static block fixes the name, the description and the id, which is the ordinal of this
 * interceptor's entry in FastInterceptorClassRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.sql.SQLException;

public class PreparedStatementInterceptor2 extends PreparedStatementInterceptor {
   private static final String description;
   private static final String name;
   public static final int interceptorId;
   private static final Logger log;
   private static final String[] strings;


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

   @Override
   public void onMethodEndTracked(Object caller, Object invoker, String klass, String method, Object[] args, Throwable throwable, Object res, int type) {
      // The flag is read once on entry, so the toggle below follows its value as it was when this
      // call began.
      boolean flip = AgentFlags.flipEnabled;
      TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
      if(context != null) {
         try {
            // Here the connection is taken from invoker, whereas getProperties takes it from
            // caller.
            JdbcConnectionTagger.tagConnection(this.getConnection(invoker, null, null),context);
         } catch (SQLException sqlException) {
            log.error(strings[1], sqlException);
         }
      }

      super.onMethodEndTracked(caller, invoker, klass, method, args, throwable, res, type);
      // toggles the shared flag when enabled
      if(flip) {
         AgentFlags.flipState = !AgentFlags.flipState;
      }

   }

   @Override
   protected NameValuePair[] getProperties(Object caller, String klass, String method, Object[] args, Throwable throwable, Object res) {
      NameValuePair[] pairs = super.getProperties(caller, klass, method, args, throwable, res);

      try {
         return JdbcConnectionTagger.appendUrlPair(pairs, this.getConnection(caller, null, null));
      } catch (SQLException sqlException) {
         log.error(strings[0], sqlException);
         return pairs;
      }
   }

   static {
      String[] decoded = new String[2];
      description = decodeString(decodeChars(""));
      name = decodeString(decodeChars(""));
      decoded[0] = decodeString(decodeChars(""));
      decoded[1] = decodeString(decodeChars(""));
      strings = decoded;
      // The id follows the enum's declaration order, so reordering that enum changes it.
      interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationPreparedStatementInterceptor.ordinal();
      log = Logger.getLogger(decodeString(decodeChars("")));
   }

   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x57;
      }
      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 81;
               break;
            case 1:
               key = 20;
               break;
            case 2:
               key = 25;
               break;
            case 3:
               key = 63;
               break;
            default:
               key = 87;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
