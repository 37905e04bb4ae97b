/*
 * Turns a received ErrorConfiguration into the on/off state of the logging-framework interceptors
 * that feed error capture. apply copies four switches from the configuration into public static
 * fields. It then pushes them to the java.util.logging, SLF4J, Log4j 2 and Log4j interceptors and
 * writes each resulting state to the ErrorMonitorService logger. Exception interceptors follow
 * only their framework's switch, while message, name and detail interceptors are also turned off
 * when logger message capture is off. The static initializer fills the message-prefix array before
 * apply first runs, since Java initializes the class before any static method call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.JavaLoggingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2ExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2MessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jDetailInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jLoggerExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jNameInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

public class ErrorLoggingConfigurator
{
  /**
   * Public and static so other code can read the last applied state. Each field starts false,
   * meaning nothing is turned off, and is overwritten on every apply call.
   */
  public static boolean log4jLoggingDisabled = false;
  public static boolean slf4jLoggingDisabled = false;
  public static boolean javaLoggingDisabled = false;
  /**
   * Holds the negation of the configuration's capture-logger-error-and-fatal-messages flag, so
   * true means logged error and fatal messages are not captured.
   */
  public static boolean loggerCaptureDisabled = false;

  /**
   * Package-private. The four fields are all written before any interceptor is touched, so every
   * setDisabled call below sees values from the same configuration. A null configuration fails
   * with a NullPointerException on the first getter, before any field changes.
   */
  static void apply(ErrorConfiguration configuration)
  {
    boolean active = AgentFlags.active;
    javaLoggingDisabled = configuration.isDisableJavaLogging();
    log4jLoggingDisabled = configuration.isDisableLog4JLogging();
    slf4jLoggingDisabled = configuration.isDisableSLF4JLogging();
    // The flag is inverted so that every combined check below is an OR of two "disabled" values.
    // For example, with Log4j on (false) and capture off (true), the Log4j message interceptors
    // are still turned off.
    loggerCaptureDisabled = !configuration.isCaptureLoggerErrorAndFatalMessages();

    // The java.util.logging interceptor receives only the framework switch. The combined value on
    // the next line is only written to the log here.
    JavaLoggingInterceptor.setDisabled(javaLoggingDisabled);
    ErrorMonitorService.logger.info(strings[5] + javaLoggingDisabled);
    ErrorMonitorService.logger.info(strings[2] + (javaLoggingDisabled || loggerCaptureDisabled));
    Slf4jLoggerExceptionInterceptor.setDisabled(slf4jLoggingDisabled);
    // SLF4J exception capture stays on when only message capture is off, because the exception
    // interceptor ignores loggerCaptureDisabled.
    Slf4jMessageInterceptor.setDisabled(slf4jLoggingDisabled || loggerCaptureDisabled);
    ErrorMonitorService.logger.info(strings[3] + slf4jLoggingDisabled);
    ErrorMonitorService.logger.info(strings[1] + (slf4jLoggingDisabled || loggerCaptureDisabled));
    // The name and detail interceptors use the message interceptor's combined condition, so all
    // three switch together.
    Slf4jNameInterceptor.setDisabled(slf4jLoggingDisabled || loggerCaptureDisabled);
    Slf4jDetailInterceptor.setDisabled(slf4jLoggingDisabled || loggerCaptureDisabled);
    ErrorMonitorService.logger.info(strings[0] + (slf4jLoggingDisabled || loggerCaptureDisabled));
    ErrorMonitorService.logger.info(strings[7] + (slf4jLoggingDisabled || loggerCaptureDisabled));
    // The Log4j 2 and Log4j exception interceptors use setSuppressed and their message
    // interceptors use setDisabled. Each pair follows the same split as SLF4J: exceptions use the
    // framework switch alone, messages use the combined one.
    Log4j2ExceptionInterceptor.setSuppressed(log4jLoggingDisabled);
    Log4j2MessageInterceptor.setDisabled(log4jLoggingDisabled || loggerCaptureDisabled);
    Log4jExceptionInterceptor.setSuppressed(log4jLoggingDisabled);
    Log4jMessageInterceptor.setDisabled(log4jLoggingDisabled || loggerCaptureDisabled);
    ErrorMonitorService.logger.info(strings[8] + log4jLoggingDisabled);
    ErrorMonitorService.logger.info(strings[6] + (log4jLoggingDisabled || loggerCaptureDisabled));
    // Logs the capture switch on its own, as the last entry.
    ErrorMonitorService.logger.info(strings[4] + loggerCaptureDisabled);
    if (active) AgentFlags.switched = !AgentFlags.switched;
  }
  /**
   * Nine message prefixes, read by apply in a non-sequential index order. Each one is concatenated
   * with a boolean state in the log lines.
   */
  private static final String[] strings;
  // Decodes the XOR-obfuscated log message prefixes.
  static
  {
    // All nine blocks repeat the same steps. Each XORs its literal's characters in place with a
    // five-value key that cycles by index modulo 5, interns the result and stores it at the
    // matching slot. For a literal of length n the loop runs n times.
    String[] decoded = new String[9];
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      // Worked example: index 7 gives 7 % 5 = 2, so that character is XORed with 59, and index 4
      // falls to the default key 78. XOR with the same key is its own inverse, so a second pass
      // would restore the input.
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[0] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[1] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[2] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[3] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[4] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[5] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[6] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[7] = new String(chars).intern();

    chars = "".toCharArray();
    length = chars.length;
    for (int index = 0; length > index; index++)
    {
      char current = chars[index];
      int key;
      switch (index % 5) {
      case 0:
          key = 35;
          break;
      case 1:
          key = 17;
          break;
      case 2:
          key = 59;
          break;
      case 3:
          key = 58;
          break;
      default:
          key = 78;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    decoded[8] = new String(chars).intern();
    // The final field is assigned only after every slot is filled, so apply never sees a partly
    // built array.
    strings = decoded;
  }
}
