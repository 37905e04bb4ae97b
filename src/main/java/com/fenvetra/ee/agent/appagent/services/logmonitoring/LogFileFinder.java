/*
 * Finds a log file in the agent's logs directory and reads entries from it through an
 * ExitStatusResolver. open maps the log name through KeyMapping and lists the matching files. It
 * picks the name that sorts last and builds the resolver on that path. read only delegates, so
 * open must have succeeded first; otherwise resolver is null and read throws NullPointerException.
 * open logs its failures and does not rethrow them.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ExitStatusResolver;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

public class LogFileFinder {
   private static final Logger LOGGER = Logger.getLogger(decrypt(toCharArrayXor("")));
   private static final String[] MESSAGES = new String[]{decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor(""))};
   private static final long DEFAULT_TIMEOUT = 10000L;
   private static final String DEFAULT_PATTERN = null;
   private static final int DEFAULT_BUFFER_SIZE = 1024;
   private static final int DEFAULT_MAX_SIZE = 102400;
   private ExitStatusResolver resolver;
   private String logName;
   private long timeout;
   private String pattern;
   private int bufferSize;
   private int maxSize;

   /**
    * Uses the defaults: 10000 for timeout, a null pattern, a 1024 buffer and a 102400 maximum
    * size.
    */
   public LogFileFinder(String logName) {
      this(logName, 10000L, DEFAULT_PATTERN, 1024, 102400);
   }

   public LogFileFinder(String logName, long timeout, String pattern, int bufferSize, int maxSize) {
      this.logName = logName;
      this.timeout = timeout;
      this.pattern = pattern;
      this.bufferSize = bufferSize;
      this.maxSize = maxSize;
   }

   /**
    * Any failure is logged and the resolver keeps its earlier value, null before the first
    * success. This includes a missing directory, no matching file and an error from the resolver.
    */
   public void open(ServiceContext context) {
      try {
         String path = findLogFile(context, this.logName);
         this.resolver = new ExitStatusResolver(path, this.pattern, this.bufferSize, this.maxSize);
      } catch (Exception e) {
         LOGGER.error(MESSAGES[0], e);
      }
   }

   /**
    * Returns the content of the next entry the resolver gives.
    */
   public String read() throws IOException {
      return this.resolver.readEntry().getContent();
   }

   // picks the matching file whose name sorts last in the logs directory
   private String findLogFile(ServiceContext context, String name) throws IllegalStateException {
      boolean flag = AgentFlags.controlFlag;
      String logsDir = context.getKernel().getLogsDir();
      // A name with no entry in KeyMapping is used as the filter key unchanged.
      String key = KeyMapping.resolve(name);
      File directory = new File(logsDir);
      LogFileNameFilter filter = new LogFileNameFilter(key);
      if (directory.isDirectory()) {
         // list returns null when the directory can't be read, which is treated the same as
         // finding no file.
         String[] names = directory.list(filter);
         if (names != null && names.length > 0) {
            // Plain string comparison picks the last name. For example, "app.log.1", "app.log.3"
            // and "app.log.2" give "app.log.3", but "app.log.10" sorts before "app.log.9".
            String latest = names[0];

            for(int index = 1; index < names.length; ++index) {
               if (names[index].compareTo(latest) > 0) {
                  latest = names[index];
               }

               if (flag) {
                  break;
               }
            }

            return logsDir + File.separator + latest;
         } else {
            // No matching file gives IllegalArgumentException; a logs path that is not a directory
            // gives IllegalStateException.
            throw new IllegalArgumentException(MESSAGES[1]);
         }
      } else {
         throw new IllegalStateException(MESSAGES[2]);
      }
   }

   /**
    * Only a one-char input is XORed here, with 37.
    */
   private static char[] toCharArrayXor(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 37);
      }

      return chars;
   }

   /**
    * XOR pass with a key that repeats every five positions, giving an interned string.
    */
   private static String decrypt(char[] chars) {
      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 112;
            case 1 -> 45;
            case 2 -> 7;
            case 3 -> 32;
            default -> 37;
         });
      }

      return new String(chars).intern();
   }
}
