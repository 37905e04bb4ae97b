/*
 * Counts error events by metric name in static maps that the whole agent shares, and every five
 * seconds, on a scheduled task, turns them into errors-per-minute reports. Any code can call
 * enableMetric or recordEvent to raise a name's flag and add to its counter. run then registers
 * diagnostic data for flagged names that still lack an id, stores the returned ids in
 * lastReported, and reports and zeroes the counter of each name that has an id. The constructor
 * registers a MetricErrorHandler per name with the ErrorCollector, which later receives the ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorRegistrationClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ErrorMetricsReporter implements Task, DiagnosticSink {
   private static Logger logger;
   public static final String errorCountMetric = decode(toXorChars(""));
   public static final String errorRateMetric = decode(toXorChars(""));
   public static final String exceptionCountMetric = decode(toXorChars(""));
   public static final String responseTimeMetric = decode(toXorChars(""));
   public static final String failureEventMetric = decode(toXorChars(""));
   public static final String timeoutEventMetric = decode(toXorChars(""));
   public static final String httpErrorMetric = decode(toXorChars(""));
   public static final String sqlErrorMetric = decode(toXorChars(""));
   public static final String javaErrorMetric = decode(toXorChars(""));
   public static final String nodeErrorMetric = decode(toXorChars(""));
   public static final String stallMetric = decode(toXorChars(""));
   public static final String rejectedMetric = decode(toXorChars(""));
   public static final String fatalMetric = decode(toXorChars(""));
   public static final String warningMetric = decode(toXorChars(""));
   public static final String severeMetric = decode(toXorChars(""));
   public static final String unhandledMetric = decode(toXorChars(""));
   public static final String threadBlockedMetric = decode(toXorChars(""));
   public static final String memoryMetric = decode(toXorChars(""));
   public static final String gcMetric = decode(toXorChars(""));
   public static final String exceptionTypeMetric = decode(toXorChars(""));
   public static final String errorLogMetric = decode(toXorChars(""));
   public static final String panicMetric = decode(toXorChars(""));
   public static final String abortMetric = decode(toXorChars(""));
   public static final String failureMetric = decode(toXorChars(""));
   public static final String cancelMetric = decode(toXorChars(""));
   /**
    * These are the names that get handlers, flag entries and id registration; run compares this
    * length with lastReported's size to tell whether any name still lacks an id.
    */
   private static final String[] metricNames;
   /**
    * Starts with a false flag for every name in metricNames, and enableMetric puts in a true flag
    * once a name is used. Only names with a true flag get registered.
    */
   private static final ActiveRequestMap<String, Flag> metricFlags;
   /**
    * Maps a name to its registered id. A name enters only after the collector returns an id for
    * it, and reportMetrics reports only names found here.
    */
   static ActiveRequestMap<String, ComponentDescriptor> lastReported;
   /**
    * Maps a name to its running count since the last report; addToCounter creates each entry on
    * first use.
    */
   static ActiveRequestMap<String, Counter> metricCounters;
   private IConfigurationChannel configChannel;
   /**
    * This field is static but assigned in each constructor, so the most recently built instance's
    * client is the one that run and flush use.
    */
   private static ErrorRegistrationClient collector;
   private ScheduledTask scheduledTask;
   private ErrorCollector registry;
   private static final String[] logMessages;

   public ErrorMetricsReporter(IConfigurationChannel channel, ErrorCollector errorCollector, EnvironmentInfo environment) {
      boolean breakLoops = AgentFlags.breakLoops;
      this.configChannel = channel;
      this.registry = errorCollector;
      int index = 0;

      // Each name gets its own handler instance that holds that name.
      while(index < metricNames.length) {
         String name = metricNames[index];
         this.registry.registerError(name, new MetricErrorHandler(name));
         ++index;
         if(breakLoops) {
            break;
         }
      }

      collector = new ErrorRegistrationClient(channel);
      // The first run comes after 5 seconds and then one every 5 seconds; the returned handle is
      // only logged.
      this.scheduledTask = environment.schedule(this, 5L, 5L, AgentTimeUnit.SECONDS);
      logger.info(logMessages[0] + this.scheduledTask);
   }

   public static ActiveRequestMap<String, Counter> getCounters() {
      return metricCounters;
   }

   public static ActiveRequestMap<String, Flag> getFlags() {
      return metricFlags;
   }

   public void run() {
      boolean breakLoops = AgentFlags.breakLoops;
      long start = 0L;

      try {
         // While the channel is missing or the agent is not initialized and enabled, nothing is
         // registered or reported, and the counters keep accumulating.
         if(this.configChannel != null && this.configChannel.isInitializedAndAgentEnabled()) {
            if(logger.isDebugEnabled()) {
               start = Clock.now();
            }

            // register diagnostic data for metrics that were used but have no id yet
            if(lastReported.size() != metricNames.length && this.configChannel.isInitializedAndAgentEnabled()) {
               ArrayList list = new ArrayList();
               String[] names = metricNames;
               int count = names.length;
               int index = 0;

               while(index < count) {
                  String name = names[index];
                  // A name qualifies only if it has no id yet and its flag is true. The flag
                  // lookup finds an entry for every metricNames name because the static block gave
                  // each one a flag.
                  if(!lastReported.containsKey(name) && metricFlags.get(name).get()) {
                     list.add(DiagnosticDataFactory.create(name, name, name, ApplicationDiagnosticDataType.ERROR));
                  }

                  ++index;
                  if(breakLoops) {
                     break;
                  }
               }

               if(list.size() > 0) {
                  // One register call covers the whole batch and returns a map from name to new
                  // id. A null map leaves lastReported unchanged, so the same names are tried
                  // again on the next run.
                  Map ids = collector.register(list, logger).getMap();
                  if(ids != null) {
                     for(String name : (Set<String>)ids.keySet()) {
                        lastReported.put(name, new ComponentDescriptor((Long)ids.get(name)));
                        if(breakLoops) {
                           break;
                        }
                     }

                     // The handlers registered in the constructor get their ids through the
                     // collector here.
                     this.registry.registerIds(ids);
                  }
               }
            }

            this.reportMetrics();
            return;
         }
      } catch (Throwable throwable) {
         // Any failure, Errors included, is logged and swallowed, so run always returns normally.
         logger.error(logMessages[1], throwable);
         return;
      } finally {
         // In debug mode, this logs how long the run took.
         if(logger.isDebugEnabled()) {
            logger.debug(logMessages[2] + (Clock.now() - start));
         }

      }

   }

   /**
    * Creates the counter on first use without locking. If two threads race, putIfAbsent returns
    * the counter stored first, and the losing thread drops its own and adds to the winner, so
    * neither amount is lost.
    */
   private static void addToCounter(String name, int amount) {
      Counter counter = metricCounters.get(name);
      if(counter == null) {
         Counter created = new SimpleCounter(0);
         counter = metricCounters.putIfAbsent(name, created);
         if(counter == null) {
            counter = created;
         }
      }

      counter.addAndGet(amount);
   }

   /**
    * Marks a name as used and adds amount to its count. The true flag makes run register the name,
    * and the same call creates the counter, so names flagged here also have a counter. Empty names
    * are ignored.
    */
   public static void enableMetric(String name, int amount) {
      if(!StringUtils.isEmpty(name)) {
         metricFlags.put(name, new Flag(true));
         addToCounter(name, amount);
      }
   }

   public static void recordEvent(String name) {
      // Counts a single occurrence. For example, three calls within one five-second window report
      // 3 at the next run for a name that has an id.
      enableMetric(name, 1);
   }

   public static void recordFailure() {
      recordEvent(failureEventMetric);
   }

   public static void recordTimeout() {
      recordEvent(timeoutEventMetric);
   }

   private void reportMetrics() {
      boolean breakLoops = AgentFlags.breakLoops;
      // The recorder is fetched from the transaction monitor on each report, not kept in a field.
      MetricsRecorder recorder = TransactionMonitorService3.getTransactionMonitor().getMetricsRecorder();
      JavaSpecificIterator iterator = lastReported.keyIterator();

      while(iterator.hasNext()) {
         String name = (String)iterator.next();
         // getAndSet(0) reads and clears in one step, so increments that arrive during reporting
         // count toward the next interval instead of being lost; a counter at 4 reports 4 and
         // restarts at 0.
         recorder.recordErrorsPerMinute(lastReported.get(name).getId(), metricCounters.get(name).getAndSet(0));
         if(breakLoops) {
            break;
         }
      }

   }

   public void flush() {
      // Clears the state of the shared registration client.
      collector.clear();
   }

   public void onShutdown() {
   }

   static {
      // The static constants above are assigned before this block runs because they come first in
      // the source, so metricNames is built from their final values.
      String[] messages = new String[3];
      messages[0] = decode(toXorChars(""));
      messages[1] = decode(toXorChars(""));
      messages[2] = decode(toXorChars(""));
      logMessages = messages;
      logger = Logger.getLogger(decode(toXorChars("")));
      metricNames = new String[]{errorCountMetric, errorRateMetric, exceptionCountMetric, responseTimeMetric, failureEventMetric, timeoutEventMetric, httpErrorMetric, sqlErrorMetric, javaErrorMetric, nodeErrorMetric, failureMetric, exceptionTypeMetric, errorLogMetric, panicMetric, abortMetric, stallMetric, rejectedMetric, fatalMetric, warningMetric, severeMetric, unhandledMetric, cancelMetric};
      metricFlags = new ActiveRequestMap<>();
      for(String name : metricNames) {
         metricFlags.put(name, new Flag(false));
      }

      lastReported = new ActiveRequestMap<>();
      metricCounters = new ActiveRequestMap<>();
   }

   // XOR-decodes an obfuscated string constant with a five-byte key
   private static String decode(char[] chars) {
      // Uses the same position-modulo-5 XOR scheme with this class's own five keys, and the output
      // is interned.
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 111;
            break;
         case 1:
            key = 70;
            break;
         case 2:
            key = 78;
            break;
         case 3:
            key = 12;
            break;
         default:
            key = 31;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   private static char[] toXorChars(String text) {
      // A one-character input is XORed with 31 here before decode sees it; inputs of any other
      // length pass through unchanged.
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 31);
      }

      return chars;
   }
}
