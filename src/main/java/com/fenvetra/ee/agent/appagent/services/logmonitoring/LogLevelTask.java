/*
 * Task that drives a temporary log-level change kept by an ExitInterceptor, reaching its state
 * through the interceptor's static accessors. Each run, unless the interceptor is shut down, looks
 * at the current LogLevelChangeOperation. A cancelled operation is finished and its status
 * recorded. An operation whose start time plus duration has passed has its level applied to the
 * named log4j logger, then is finished and recorded. The holder is cleared in both cases, and the
 * worker's process runs on every run that is not shut down. Any Throwable is logged and does not
 * leave run.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.LogLevelChangeOperation;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class LogLevelTask implements Task {
   /**
    * Its operation holder, status map, logger and worker form the shared state this task reads and
    * changes.
    */
   final ExitInterceptor interceptor;
   private static final String[] messages;

   private LogLevelTask(ExitInterceptor interceptor) {
      this.interceptor = interceptor;
   }

   @Override
   public void run() {
      boolean flag = AgentFlags.controlFlag;
      // After shutdown the run does nothing, not even the worker's process.
      if (!ExitInterceptor.isShutdown(this.interceptor)) {
         try {
            LogLevelChangeOperation operation = ExitInterceptor.getOperationHolder(this.interceptor).getOperation();
            if (operation != null) {
               boolean cancelled = operation.isCancelled();
               if (cancelled) {
                  // The boolean from finish decides whether SUCCESSFUL or FAILED is stored.
                  boolean success = ExitInterceptor.getOperationHolder(this.interceptor).finish();
                  // An id of -1 means no status entry or log line is written.
                  if (operation.getOperationId() != -1L) {
                     if (success) {
                        ExitInterceptor.getOperationStatuses(this.interceptor).put(operation.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                        ExitInterceptor.getLogger(this.interceptor).info(messages[0] + operation + messages[2]);
                     }

                     if (!success || flag) {
                        ExitInterceptor.getOperationStatuses(this.interceptor).put(operation.getOperationId(), AppAgentOperationStatus.FAILED);
                        ExitInterceptor.getLogger(this.interceptor).info(messages[0] + operation + messages[3]);
                     }
                  }

                  // Clearing the holder means the next run sees no operation and only calls
                  // process.
                  ExitInterceptor.getOperationHolder(this.interceptor).setOperation(null);
               }

               // once the operation's time has run out, the logger gets its level back
               if ((!cancelled || flag) && System.currentTimeMillis() >= operation.getStartTime() + operation.getDuration()) {
                  String loggerName = operation.getLoggerName();
                  Level level = operation.getLevel();
                  Logger logger = Logger.getLogger(loggerName);
                  logger.setLevel(level);
                  boolean success = ExitInterceptor.getOperationHolder(this.interceptor).finish();
                  if (operation.getOperationId() != -1L) {
                     if (success) {
                        ExitInterceptor.getOperationStatuses(this.interceptor).put(operation.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                        ExitInterceptor.getLogger(this.interceptor).info(messages[0] + operation + messages[2]);
                     }

                     if (!success || flag) {
                        ExitInterceptor.getOperationStatuses(this.interceptor).put(operation.getOperationId(), AppAgentOperationStatus.FAILED);
                        ExitInterceptor.getLogger(this.interceptor).info(messages[0] + operation + messages[3]);
                     }
                  }

                  ExitInterceptor.getOperationHolder(this.interceptor).setOperation(null);
               }
            }

            // Runs even when no operation is held.
            ExitInterceptor.getWorker(this.interceptor).process();
         } catch (Throwable e) {
            // Catching Throwable keeps errors from the operation or the worker from leaving run.
            ExitInterceptor.getLogger(this.interceptor).error(messages[1], e);
         }
      }
   }

   // lets ExitInterceptor reach the private constructor
   LogLevelTask(ExitInterceptor interceptor, ExitInterceptorAccessor accessor) {
      this(interceptor);
   }

   static {
      // Texts by position: 0 starts each status line, 2 ends a success, 3 ends a failure and 1 is
      // the error log text. Each char is XORed with a key that repeats every five positions.
      String[] encoded = new String[]{"", "", "", ""};
      String[] decoded = new String[encoded.length];

      for(int index = 0; index < encoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();

         for(int position = 0; chars.length > position; ++position) {
            chars[position] = (char)(chars[position] ^ switch(position % 5) {
               case 0 -> 54;
               case 1 -> 37;
               case 2 -> 9;
               case 3 -> 8;
               default -> 85;
            });
         }

         decoded[index] = new String(chars).intern();
      }

      messages = decoded;
   }
}
