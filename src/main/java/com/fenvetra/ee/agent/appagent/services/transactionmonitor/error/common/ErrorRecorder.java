/*
 * Turns raw error sources into ErrorRecord objects and holds the static matcher state that decides
 * whether a throwable is reported. createErrorInfo branches on the source type. Throwables are
 * filtered by the IgnoredErrorFilter, wrapped in a ThrowableCarrier and flagged as reportable or
 * not. HTTP error detectors are cached by detail string, while redirect rules and ErrorSink
 * objects are wrapped or cast. Ignore rules arrive through pushContext and setMatchers.
 * setThrowableFilter must run before any throwable is passed in, because the filter holder starts
 * out null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.RedirectPageRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorContext;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.spi.LazyHolder;

public class ErrorRecorder
{
  /**
   * Keyed by the detail string, so detectors reporting the same detail share one HttpErrorRecord.
   * The map is created with a limit of 500.
   */
  private static ActiveRequestMap<String, HttpErrorRecord> httpErrorCache;
  private static LazyHolder<ErrorMatchers> contextHolder;
  private static LazyHolder<StringMatch[]> matchersHolder;
  /**
   * Stays null until setThrowableFilter runs; the static block does not create it.
   */
  private static LazyHolder<IgnoredErrorFilter> throwableFilterHolder;
  private static final String[] strings;

  private ErrorRecorder() {}

  /**
   * Builds a new ErrorMatchers and stores it as a whole, instead of changing the one already held.
   */
  public static void pushContext(String[] names, StringMatch[] stringMatches)
  {
    ErrorMatchers errorMatchers = new ErrorMatchers(names, stringMatches);
    contextHolder.set(errorMatchers);
  }

  public static void setMatchers(StringMatch[] stringMatches)
  {
    matchersHolder.set(stringMatches);
  }

  /**
   * Returns true when the throwable should not be reported. When anyMatch is set, a shared group
   * is tried first; after that, the group keyed by the throwable's runtime class name decides.
   */
  private static boolean isIgnoredThrowable(Throwable throwable)
  {
    ErrorMatchers errorMatchers = contextHolder.get();
    if (errorMatchers != null)
    {
      if ((errorMatchers.anyMatch) && (errorMatchers.groups.get("").matches(throwable)))
        return true;

      String className = ReflectionUtil.getClassName(throwable.getClass());
      ErrorMatchGroup errorGroup = errorMatchers.groups.get(className);
      if (errorGroup != null)
      {
        // Cases for the class's group. With neither matchCause nor hasMatchers, the class alone is
        // enough to ignore the throwable. With matchers and matchCause, matchesWithCause decides.
        // With matchers and no matchCause, matches is tested only on a throwable without a
        // distinct cause. A group with matchCause but no matchers never ignores.
        if (errorGroup.matchCause || errorGroup.hasMatchers)
        {
          if (errorGroup.hasMatchers)
          {
            if ((errorGroup.matchCause) && (errorGroup.matchesWithCause(throwable)))
              return true;

            Throwable cause = throwable.getCause();
            // A cause that is the throwable itself counts as no cause.
            if (((cause == null) || (cause == throwable)) && (!errorGroup.matchCause) && (errorGroup.matches(throwable)))
              return true;
          }
        }
        else {
         return true;
         }
      }

    }

    return false;
  }

  /**
   * Returns null only for throwables rejected by the IgnoredErrorFilter. A source of any unhandled
   * type throws IllegalArgumentException, with the source's text placed before a fixed suffix.
   */
  public static ErrorRecord createErrorInfo(Object source, String detail)
  {
    if ((source instanceof Throwable))
    {
      Throwable throwable = (Throwable)source;
      IgnoredErrorFilter ignoredErrorFilter = throwableFilterHolder.get();
      if (ignoredErrorFilter.isIgnoredError((Throwable)source))
        return null;

      TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
      TransactionContext5 transactionContext = agentContext.getCurrentTransaction();
      ErrorContext errorContext = new ErrorContext((Throwable)source, detail);
      ThrowableCarrier throwableCarrier = new ThrowableCarrier(errorContext);
      // Errors raised with no current transaction are marked as outside one, but are still
      // returned.
      if (transactionContext == null)
        throwableCarrier.setOutsideTransaction(true);
      // A matching ignore rule marks the carrier as not reportable.
      if (isIgnoredThrowable(throwable)) {

    	  throwableCarrier.setReportable(false);

    	  if(!AgentFlags.active)
    		  return throwableCarrier;
      }

      throwableCarrier.setReportable(true);
      return throwableCarrier;
    }

    if ((source instanceof HttpErrorDetector))
    {
      HttpErrorDetector httpErrorDetector = (HttpErrorDetector)source;
      // A detector that already carries a record returns it directly, without touching the cache.
      if (httpErrorDetector.getErrorRecord() != null) {
        return httpErrorDetector.getErrorRecord();
      }
      // On a cache miss, a record is built and stored under detail, so later calls with the same
      // detail return that same object even from a different detector.
      HttpErrorRecord httpErrorRecord = httpErrorCache.get(detail);
      if (httpErrorRecord == null)
      {
        httpErrorRecord = new HttpErrorRecord(httpErrorDetector, detail);

        httpErrorCache.put(detail, httpErrorRecord);
      }
      return httpErrorRecord;
    }
    if ((source instanceof RedirectPageRule))
    {
      RedirectPageRule httpErrorSignal = (RedirectPageRule)source;
      // Redirect rules get a new HttpErrorMarker on each call; nothing is cached for them.
      return new HttpErrorMarker(httpErrorSignal, detail);
    }if ((source instanceof ErrorSink))
    {
      // ErrorSink sources are cast to ErrorRecord, so an ErrorSink that is not also an ErrorRecord
      // fails here with ClassCastException.
      return (ErrorRecord)source;
    }
    throw new IllegalArgumentException(source + strings[0]);
  }

  /**
   * Returns true as soon as one matcher in the array set by setMatchers accepts the value. A null
   * or empty array gives false.
   */
  public static boolean matchesAnyMatcher(String value)
  {
     boolean active = AgentFlags.active;
     StringMatch[] matches = matchersHolder.get();

    if ((matches != null) && (matches.length > 0)) {
         StringMatch[] candidates = matches;
      int count = candidates.length;

      for (int index = 0; index < count; index++) {
         StringMatch stringMatch = candidates[index];
        if (stringMatch.matchString(value)) {
          return true;
           }
         if(active)break;
      }
    }

    return false;
  }

  /**
   * Wraps the filter in a new JavaLazyInit on each call, replacing the holder itself instead of
   * setting a value inside it.
   */
  public static void setThrowableFilter(IgnoredErrorFilter ignoredErrorFilter)
  {
    throwableFilterHolder = new JavaLazyInit(ignoredErrorFilter);
  }

    /**
     * Package-private hook that drops all cached HTTP error records.
     */
    static void clearHttpErrorCache()
    {
      httpErrorCache.clear();
    }

    // Decodes the XOR-obfuscated strings, then sets up the holders that depend on them.
    static
    {
      // Builds three strings with the same in-place XOR loop. Slot 0 becomes the suffix of the
      // IllegalArgumentException message, and slots 1 and 2 are passed to BoundedCacheMap.
      String[] decoded = new String[3];
      char[] chars = "".toCharArray();
      int length = chars.length;
      for (int index = 0; length > index; index++)
      {
        char current = chars[index];
        int key;
        // The character keys are 'K' = 75, '$' = 36, '\f' = 12, '&' = 38 and '\032' = 26. For
        // example, index 8 uses 8 % 5 = 3, so key 38.
        switch (index % 5) {
        case 0:
            key = 'K';
            break;
        case 1:
            key = '$';
            break;
        case 2:
            key = '\f';
            break;
        case 3:
            key = '&';
            break;
        default:
            key = '\032';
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
            key = 'K';
            break;
        case 1:
            key = '$';
            break;
        case 2:
            key = '\f';
            break;
        case 3:
            key = '&';
            break;
        default:
            key = '\032';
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
            key = 'K';
            break;
        case 1:
            key = '$';
            break;
        case 2:
            key = '\f';
            break;
        case 3:
            key = '&';
            break;
        default:
            key = '\032';
            break;
        }
        chars[index] = (char) (current ^ key);
      }
      decoded[2] = new String(chars).intern();

      strings = decoded;
      // Must come after strings is assigned, because the map takes two of its entries.
      // throwableFilterHolder is not created here.
      httpErrorCache = new BoundedCacheMap(500, strings[1], strings[2]);
      contextHolder = new JavaLazyInit();
      matchersHolder = new JavaLazyInit();
    }
}
