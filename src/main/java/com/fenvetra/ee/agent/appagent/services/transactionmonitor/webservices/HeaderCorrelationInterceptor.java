/*
 * Copies header name/value pairs from intercepted calls into an ExcludedNameFilter, which is the
 * BoundedStringCache singleton by default. onMethodBeginTracked picks a path by comparing the
 * method name with entries of strings: a Map of headers, a header-list object read through an
 * iterator method or a List getter, or a two-element argument array. Each path hands the pairs to
 * filterHeader, which reads each header's value reflectively. No end callback is requested, and
 * failures are logged rather than rethrown, so the intercepted call proceeds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderCorrelationInterceptor extends AbstractBciInterceptor
{
  private static final Logger logger;
  /**
   * Destination for captured pairs: get is used to skip names that already have a value, and put
   * stores new ones.
   */
  private final ExcludedNameFilter filter;
  private static final String[] strings;

  public HeaderCorrelationInterceptor()
  {
    this(BoundedStringCache.getInstance());
  }

  public HeaderCorrelationInterceptor(ExcludedNameFilter headerFilter)
  {
    this.filter = headerFilter;
  }

  public Object onMethodBeginTracked(Object invokedObject, String clazz, String method, Object[] args, int executionStamp)
  {
    boolean flag = AgentFlags.loopGuard;
    try {
      // Each branch first checks that a first argument exists; a null args array or a null first
      // element ends the call with null.
      if (method.equals(strings[3])) {
        if ((args == null) || (args[0] == null)) {
          return null;
        }
        // The first argument is treated as a Map whose keys are header names, cast to String, and
        // whose values are the header objects passed to filterHeader.
        Map headers = (Map)args[0];
        Iterator iterate = headers.entrySet().iterator();
        while (iterate.hasNext()) {
          Map.Entry header = (Map.Entry)iterate.next();
          filterHeader((String)header.getKey(), header.getValue());
          if (flag) {
            break;
          }
        }
        if (!flag) {
          return null;
        }
      }

      if (method.equals(strings[5])) {
        if ((args == null) || (args[0] == null)) {
          return null;
        }

        // Whether the argument's runtime class has a no-argument method named by strings[2]
        // chooses the iterator path; otherwise only the List getter path is used.
        if (ReflectionUtil.findMethod(args[0].getClass(), strings[2], ReflectionConstants.NO_PARAM_TYPES) != null) {
          addIterableEntries(args[0]);

          if (flag)
            addListEntries(args[0]);
        }
        else
        {
          addListEntries(args[0]);
        }
        if (!flag) {
          return null;
        }
      }
      if (method.equals(strings[6])) {
        addPairFromArray(args);
      }
    }
    catch (Throwable t) {
      // Reflection errors marked as suppressed are dropped silently; every other throwable is
      // logged with the strings[4] message and swallowed.
      if ((t instanceof ReflectionException2)) {
        if (((ReflectionException2)t).isSuppressed()) {
          return null;
        }
        logger.error(strings[4], t);
      }
      else {
        logger.error(strings[4], t);
      }
    }

    return null;
  }

  public void onMethodEndTracked(Object invokedObject, Object returnValue, String clazz, String method, Object[] args, Throwable thrown, Object start, int executionStamp)
  {
  }

  private void addIterableEntries(Object headerList) throws ReflectionException2 {
    boolean flag = AgentFlags.loopGuard;
    // The iterator comes from a reflective no-argument call, and each element's name is obtained
    // by passing two candidate getter names to invokeFirst.
    Iterator iterator = (Iterator)ReflectionUtil.invokeMethod(headerList, strings[10]);
    while (iterator.hasNext()) {
      Object header = iterator.next();
      filterHeader((String)ReflectionUtil.invokeFirst(header, new String[] { strings[9], strings[8] }), header);
      if (flag) {
        break;
      }
    }
  }

  private void addListEntries(Object headerList)
    throws ReflectionException2
  {
    boolean flag = AgentFlags.loopGuard;
    // Same as addIterableEntries, except that the headers come from a reflective getter that
    // returns a List.
    List list = (List)ReflectionUtil.invokeMethod(headerList, strings[7]);
    for (Object header : list) {
      String headerName = (String)ReflectionUtil.invokeFirst(header, new String[] { strings[9], strings[8] });

      filterHeader(headerName, header);
      if (flag) {
        break;
      }
    }
  }

  private void addPairFromArray(Object[] pair) throws ReflectionException2
  {
    // Both name and value must be present; a short array or one with a null entry is ignored
    // rather than treated as an error.
    if ((pair == null) || (pair.length < 2) || (pair[0] == null) || (pair[1] == null)) {
      return;
    }

    filterHeader((String)pair[0], pair[1]);
  }

  private boolean filterHeader(String name, Object header) throws ReflectionException2
  {
    // Names starting with the strings[12] prefix are never stored, and a name already held by the
    // filter is not overwritten; both cases return false.
    if (!name.startsWith(strings[12])) {
      String string = filter.get(name);
      if (string != null) {
        return false;
      }

      // The stored value comes from a reflective getter on the header object, not from the header
      // object itself.
      String value = (String)ReflectionUtil.invokeMethod(header, strings[11]);
      if (value != null)
      {
        // keep only the part after the first ':'
        int actualValueStart = value.indexOf(58);
        // For example, for "abc:def:g" the first colon is at index 3, so "def:g" is kept; with no
        // colon the value stays whole.
        if (actualValueStart != -1) {
          value = value.substring(actualValueStart + 1);
        }
        // Returns whatever put reports; none of the callers in this class use the result.
        return filter.put(name, value);
      }
    }

    return false;
  }

  public int getInterceptorId() {
    // The id is an enum ordinal, so reordering that enum changes the value returned here.
    return FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
  }

  public String getName() {
    return strings[0];
  }

  public String getDescription() {
    return strings[1];
  }

  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  /**
   * No end callback is needed because all the work happens in onMethodBeginTracked.
   */
  public boolean shouldCallOnMethodEnd() {
    return false;
  }

  public boolean shouldPassReturnValueToOnMethodEnd() {
    return false;
  }

  static
  {
    // Index positions follow the uses above: 0 and 1 are the name and description, 3, 5 and 6
    // select the begin branches, 4 is the error message, and 7 to 12 are reflective member names
    // or the excluded prefix.
    strings = new String[] { decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")) };

    logger = Logger.getLogger(decodeString(prepareChars("")));
  }

  private static char[] prepareChars(String input)
  {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      int index = 0; char[] target = chars; target[index] = ((char)(target[index] ^ 'm'));
    }

    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString(char[] chars)
  {
    int stringSize = chars.length;

    for (int i = 0; i < stringSize; ++i) {
      int index = i; char[] target = chars; target[index] = ((char)(target[index] ^ (i % 5 == 0 ? 'A' : (i % 5 == 1) ? '\004' : (i % 5 == 2) ? '\037' : (i % 5 == 3) ? 'p' : 'm')));
    }

    return new String(chars).intern();
  }
}
