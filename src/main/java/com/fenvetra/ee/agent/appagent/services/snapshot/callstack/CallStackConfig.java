/*
 * Holds the settings that steer call-stack sampling for one named configuration: sampling rate,
 * depth override and its ceiling, quiet time, raw SQL flag, minimum JDBC duration, and the include
 * and exclude prefix lists. CallStackMonitor is the shown caller of most setters. Mutable state
 * sits in Counter or BooleanFlag holders or in volatile fields, so threads reading the config see
 * the latest value set. isExcluded and isIncluded test a class name against the stored prefixes
 * with startsWith. matches either checks one frame against CallElementFilter.entryTypes or walks
 * neighbouring frames, depending on fullStackMode.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Set;

public class CallStackConfig
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final boolean FLAG_DEFAULT = false;
  private static final Logger LOG;
  private static final int DEFAULT_DEPTH = 10;
  private static final int DEFAULT_MAX_DEPTH = 50;
  private static final int MIN_MAX_DEPTH = 10;
  private static final int DEFAULT_QUIET_TIME = 30;
  /**
   * Zero or negative means no override; isDefaultDepth and getDepth read it this way.
   */
  private Counter depthOverride = new SimpleCounter();
  /**
   * Starts at 50, and setMaxDepth never stores less than 10.
   */
  private Counter maxDepth = new SimpleCounter(50);
  public static final String EMPTY_STRING = "";
  private final String name;
  private Counter samplingRate;
  private Counter quietTime;
  private BooleanFlag rawSql;
  /**
   * Shared zero-length array returned for null or empty input, so the prefix arrays are never
   * null.
   */
  private static String[] EMPTY = new String[0];

  /**
   * These arrays are only replaced whole by the setters, and volatile makes each new array visible
   * to threads running isExcluded or isIncluded.
   */
  private volatile String[] excludedPackages = EMPTY;
  private volatile String[] excludedClasses = EMPTY;
  private volatile String[] includedPackages = EMPTY;
  private volatile String[] includedClasses = EMPTY;

  /**
   * Stored as given with no bounds check; it stays 0 until setMinDurationJdbc is called.
   */
  private volatile int minDurationJdbc;
  /**
   * Chooses matchesDeep over matchesSimple; the constructor sets it first and setFullStackMode can
   * change it later.
   */
  private volatile boolean fullStackMode = false;
  /**
   * Log message fragments and class-name prefixes, looked up by index and built once when the
   * class loads by passing each literal through prepare and then decode.
   */
  private static final String[] TEXT = { decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")) };

  static
  {
    LOG = Logger.getLogger(decode(prepare("")));
  }

  /**
   * Sampling rate starts at 10 and quiet time at 30. fullStackMode is true only when
   * ConfigProperties returns a value for the key TEXT[5].
   */
  public CallStackConfig(String name, int depthOverride) {
    this.samplingRate = new SimpleCounter(); this.quietTime = new SimpleCounter(); this.rawSql = new Flag();

    this.samplingRate.set(10);
    this.quietTime.set(30);

    this.depthOverride.set(depthOverride);
    this.name = name;
    this.fullStackMode = (ConfigProperties.getProperty(TEXT[5]) != null);
  }

  /**
   * Logs and stores only when the value differs, so repeated identical values from updateRules
   * produce no log line.
   */
  public void setSamplingRate(int samplingRate) {
    if (samplingRate != this.samplingRate.get()) {
      LOG.info(new StringBuilder().append(TEXT[2]).append(this.samplingRate.get()).append(TEXT[1]).append(samplingRate).toString());
      this.samplingRate.set(samplingRate);
    }
  }

  public boolean isDefaultDepth() {
    return this.depthOverride.get() <= 0;
  }

  /**
   * With an override of 0 and a sampling rate of 10 this returns 10; with an override of 25 it
   * returns 25; with useMaxDepth true it returns the ceiling regardless.
   */
  public int getDepth(boolean useMaxDepth) {
    if (useMaxDepth) {
      return this.maxDepth.get();
    }
    return isDefaultDepth() ? this.samplingRate.get() : this.depthOverride.get();
  }

  /**
   * Null or empty input clears the override to 0 and, with AgentFlags.controlFlag false, returns
   * on every path through that branch. Otherwise the text is parsed with 0 as the fallback, so
   * "20" gives 20 and unparsable text also clears the override.
   */
  public void setDepthOverride(String depthOverride)
  {
    boolean controlFlag = AgentFlags.controlFlag;

    if (StringUtils.isEmpty(depthOverride)) {
      this.depthOverride.set(0);
      if (!LOG.isDebugEnabled()) return;
      LOG.info(TEXT[8]);
      if (!controlFlag) return;
    }
    this.depthOverride.set(StringUtils.parseInt(depthOverride, 0));
    if (LOG.isDebugEnabled())
      LOG.debug(new StringBuilder().append(TEXT[7]).append(this.depthOverride.get()).append("").toString());
  }

  public int getMaxDepth()
  {
    return this.maxDepth.get();
  }

  public void setMaxDepth(String maxDepth)
  {
    // A missing or unparsable value gives 50 through the parse default, then the floor applies:
    // "5" gives 10, "80" gives 80.
    int i = StringUtils.parseInt(maxDepth, 50);
    if (i < 10) i = 10;
    this.maxDepth.set(i);
  }

  public int getQuietTime()
  {
    return this.quietTime.get();
  }

  public void setQuietTime(int quietTime)
  {
    this.quietTime.set(quietTime);
  }

  public boolean isRawSql()
  {
    return this.rawSql.get();
  }

  public void setRawSql(boolean rawSql)
  {
    this.rawSql.set(rawSql);
  }

  /**
   * Runs each entry through normalize, then logs the resulting list.
   */
  public void setExcludedPackages(String[] excludedPackages)
  {
    this.excludedPackages = normalize(excludedPackages);

    LOG.info(new StringBuilder().append(TEXT[10]).append(CollectionUtils2.toDisplayString(this.excludedPackages)).toString());
  }

  public void setIncludedPackages(String[] includedPackages)
  {
    this.includedPackages = normalize(includedPackages);

    LOG.info(new StringBuilder().append(TEXT[9]).append(CollectionUtils2.toDisplayString(this.includedPackages)).toString());
  }

  /**
   * Returns an array of the same length as the input, with each entry trimmed and the suffix
   * appended when it is absent. The result can then be used directly as a startsWith prefix in
   * isExcluded and isIncluded.
   */
  private String[] normalize(String[] packages) {
    boolean controlFlag = AgentFlags.controlFlag;

    if ((packages == null) || (packages.length == 0)) return EMPTY;

    String[] result = new String[packages.length];

    for (int i = 0; i < packages.length; i++) {
      String entry = packages[i];
      // Any exception while slicing an entry, such as one from a null entry, is logged with that
      // entry, and its slot in the result stays null.
      try {
        String packageName = entry.substring(0, entry.indexOf(""));
        packageName = packageName.substring(packageName.indexOf("") + 1);
        if (LOG.isDebugEnabled()) LOG.debug(new StringBuilder().append(TEXT[3]).append(packageName).toString());
        String prefix = StringUtils.trim(packageName);
        if (!prefix.endsWith("")) prefix = new StringBuilder().append(prefix).append("").toString();
        result[i] = prefix;
      } catch (Exception e) {
        LOG.warn(new StringBuilder().append(TEXT[4]).append(entry).toString(), e);
      }

      if (controlFlag) break;
    }

    return result;
  }

  public void setExcludedClasses(String excludedClasses) {
    this.excludedClasses = parseList(excludedClasses);

    LOG.info(new StringBuilder().append(TEXT[0]).append(CollectionUtils2.toDisplayString(this.excludedClasses)).toString());
  }

  public void setIncludedClasses(String includedClasses) {
    this.includedClasses = parseList(includedClasses);

    LOG.info(new StringBuilder().append(TEXT[11]).append(CollectionUtils2.toDisplayString(this.includedClasses)).toString());
  }

  /**
   * Splits the text with StringUtils.split, trims each piece and appends the suffix when it is
   * absent; null or empty text gives EMPTY.
   */
  private String[] parseList(String value) {
    boolean controlFlag = AgentFlags.controlFlag;

    if (StringUtils.isEmpty(value))
      return EMPTY;
    String[] entries = StringUtils.split(value);
    String[] result = new String[entries.length];
    for (int i = 0; i < entries.length; i++) {
      String entry = StringUtils.trim(entries[i]);
      result[i] = (entry.endsWith("") ? entry : new StringBuilder().append(entry).append("").toString());
      if (controlFlag) break;
    }
    return result;
  }

  /**
   * Looks the class up in CallElementFilter.jacksonMap; a class with no entry yields false
   * whatever the method name.
   */
  public boolean containsEntry(String className, String methodName)
  {
    Set methodNames = (Set)CallElementFilter.jacksonMap.get(className);
    if (methodNames != null) {
      return methodNames.contains(methodName);
    }
    return false;
  }

  /**
   * Returns true at the first prefix hit, with package prefixes checked before class prefixes;
   * with both lists empty the result is false.
   */
  public boolean isExcluded(String className)
  {
    boolean controlFlag = AgentFlags.controlFlag;

    for (int i = 0; i < this.excludedPackages.length; i++) {
      if (className.startsWith(this.excludedPackages[i])) return true;
      if (controlFlag) break;
    }

    for (int i = 0; i < this.excludedClasses.length; i++) {
      if (className.startsWith(this.excludedClasses[i])) return true;
      if (controlFlag) break;
    }

    return false;
  }

  /**
   * Works like isExcluded but against the include lists; an empty include configuration matches
   * nothing.
   */
  public boolean isIncluded(String className)
  {
    boolean controlFlag = AgentFlags.controlFlag;

    for (int i = 0; i < this.includedPackages.length; i++) {
      if (className.startsWith(this.includedPackages[i])) return true;
      if (controlFlag) break;
    }

    for (int i = 0; i < this.includedClasses.length; i++) {
      if (className.startsWith(this.includedClasses[i])) return true;
      if (controlFlag) break;
    }

    return false;
  }

  public boolean matches(String className, StackTraceArray<StackTraceElement> stackTrace, int frameIndex) {
    if (!this.fullStackMode) {
      return matchesSimple(className);
    }

    return matchesDeep(className, stackTrace, frameIndex);
  }

  /**
   * True when the class name starts with any prefix in CallElementFilter.entryTypes.
   */
  private boolean matchesSimple(String className) {
    boolean controlFlag = AgentFlags.controlFlag;
    int i = 0;
    boolean matched = false;
    while (i < CallElementFilter.entryTypes.length) {
      if (className.startsWith(CallElementFilter.entryTypes[i])) {
        matched = true;
        if (!controlFlag)
          break;
      }
      i++;
      if (controlFlag) {
        break;
      }
    }
    return matched;
  }

  /**
   * A class matching CallElementFilter.knownTypes is rejected at once, and one with the TEXT[6]
   * prefix matches. For a class with the TEXT[12] prefix, frames at lower indices are checked
   * next. With frameIndex 3, indices 2, 1 and 0 are checked in turn, and the walk ends false at
   * the first filtered frame, true at the first frame with the TEXT[6] prefix, or false once index
   * 0 is passed.
   */
  private boolean matchesDeep(String className, StackTraceArray<StackTraceElement> stackTrace, int frameIndex) {
    boolean controlFlag = AgentFlags.controlFlag;
    boolean matched = false;

    if (!isFiltered(className))
    {
      if (isInternal(className)) {
        matched = true;
        if (!controlFlag) return matched;
      }

      if (className.startsWith(TEXT[12]) && frameIndex > 0 && stackTrace != null) {
        int k = frameIndex - 1;
        // walk the calling frames from the nearest one outwards
        do
        {
          if (k < 0) return matched;
          String callerClassName = stackTrace.get(k).getClassName();
          if (isFiltered(callerClassName) && !controlFlag) return matched;

          if (isInternal(callerClassName)) {
            matched = true;
            if (!controlFlag) return matched;
          }

          k--;
        } while (!controlFlag);
      }

    }

    return matched;
  }

  private boolean isInternal(String className) {
    return className.startsWith(TEXT[6]);
  }

  /**
   * True when the class name starts with any prefix in CallElementFilter.knownTypes.
   */
  private boolean isFiltered(String className) {
    boolean controlFlag = AgentFlags.controlFlag;
    int i = 0;
    boolean filtered = false;
    while (i < CallElementFilter.knownTypes.length) {
      if (className.startsWith(CallElementFilter.knownTypes[i])) {
        filtered = true;
        if (!controlFlag)
          break;
      }
      i++;
      if (controlFlag) {
        break;
      }
    }
    return filtered;
  }

  /** Where call graph traces of debugging sessions are written. */
  public String getTraceDirectory()
  {
    // Reads the JVM property at each call, so a change to java.io.tmpdir takes effect on the next
    // call.
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * Defaults to true; volatile so a change made on one thread is seen by threads that are
   * sampling.
   */
  private volatile boolean enabled = true;

  /** Whether call stacks are sampled at all. */
  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getName()
  {
    return this.name;
  }

  public void setMinDurationJdbc(int minDurationJdbc)
  {
    this.minDurationJdbc = minDurationJdbc;
  }

  public int getMinDurationJdbc() {
    return this.minDurationJdbc;
  }

  /**
   * Replaces the mode chosen in the constructor; the next matches call uses the new value.
   */
  public void setFullStackMode(boolean fullStackMode)
  {
    this.fullStackMode = fullStackMode;
  }

  // first step of decoding an obfuscated string literal
  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0xf;
    }
    return chars;
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 33;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 45;
          break;
        default:
          key = 15;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
