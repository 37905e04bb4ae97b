/*
 * Scheduled task that calls an ExitCallRule's collector once per run and counts each call, until
 * the counter reaches its limit. At the limit it marks the counter exhausted and cancels the
 * schedule handle, if setListener gave one. Debug lines are logged around each collection, and any
 * Throwable is logged instead of leaving run.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.ScheduledTask;

class LogSizeCheckTask implements Task {
   /**
    * Null until setListener is called. Without it, reaching the limit only marks the counter
    * exhausted, and each later run returns early.
    */
   private ScheduledTask listener;
   final ExitCallRule rule;
   private static final String[] messages;

   private LogSizeCheckTask(ExitCallRule rule) {
      this.rule = rule;
      this.listener = null;
   }

   public void setListener(ScheduledTask listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      if (!ExitCallRule.isStopped(this.rule)) {
         try {
            // A rule with no counter makes every run a no-op.
            if (ExitCallRule.getCounter(this.rule) == null) {
               return;
            }

            // stop the schedule once the limit is reached
            if (ExitCallRule.getCounter(this.rule).getCount() >= ExitCallRule.getCounter(this.rule).getLimit()) {
               // For example, with limit 3, runs one to three collect and raise the count to 3,
               // and run four cancels.
               ExitCallRule.getCounter(this.rule).setExhausted(true);
               if (this.listener == null) {
                  return;
               }

               // Passes false to cancel.
               this.listener.cancel(false);
               if (!AgentFlags.controlFlag) {
                  return;
               }
            }

            if (ExitCallRule.getLogger(this.rule).isDebugEnabled()) {
               ExitCallRule.getLogger(this.rule).debug(messages[2]);
            }

            ExitCallRule.getCollector(this.rule).collect();
            // The counter is raised only after collect returns. A throwing collect is logged,
            // leaves the count unchanged and is tried again on the next run.
            ExitCallRule.getCounter(this.rule).increment();
            if (ExitCallRule.getLogger(this.rule).isDebugEnabled()) {
               ExitCallRule.getLogger(this.rule).debug(messages[0]);
            }
         } catch (Throwable e) {
            ExitCallRule.getLogger(this.rule).error(messages[1], e);
         }
      }
   }

   // lets ExitCallRule reach the private constructor
   LogSizeCheckTask(ExitCallRule rule, ExitCallRuleAccessor accessor) {
      this(rule);
   }

   static {
      // Texts by position: 2 is logged before collecting, 0 after and 1 on error. Each char is
      // XORed with a key that repeats every five positions.
      String[] encoded = new String[]{"", "", ""};
      String[] decoded = new String[encoded.length];

      for(int index = 0; index < encoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();

         for(int position = 0; chars.length > position; ++position) {
            chars[position] = (char)(chars[position] ^ switch(position % 5) {
               case 0 -> 98;
               case 1 -> 80;
               case 2 -> 38;
               case 3 -> 36;
               default -> 77;
            });
         }

         decoded[index] = new String(chars).intern();
      }

      messages = decoded;
   }
}
