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
  private Counter depthOverride = new SimpleCounter();
  private Counter maxDepth = new SimpleCounter(50);
  public static final String EMPTY_STRING = "";
  private final String name;
  private Counter samplingRate;
  private Counter quietTime;
  private BooleanFlag rawSql;
  private static String[] EMPTY = new String[0];

  private volatile String[] excludedPackages = EMPTY;
  private volatile String[] excludedClasses = EMPTY;
  private volatile String[] includedPackages = EMPTY;
  private volatile String[] includedClasses = EMPTY;

  private volatile int minDurationJdbc;
  private volatile boolean fullStackMode = false;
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

  public CallStackConfig(String paramString, int paramInt) {
    this.samplingRate = new SimpleCounter(); this.quietTime = new SimpleCounter(); this.rawSql = new Flag();

    this.samplingRate.set(10);
    this.quietTime.set(30);

    this.depthOverride.set(paramInt);
    this.name = paramString;
    this.fullStackMode = (ConfigProperties.getProperty(TEXT[5]) != null);
  }

  public void setSamplingRate(int paramInt) {
    if (paramInt != this.samplingRate.get()) {
      LOG.info(new StringBuilder().append(TEXT[2]).append(this.samplingRate.get()).append(TEXT[1]).append(paramInt).toString());
      this.samplingRate.set(paramInt);
    }
  }

  public boolean isDefaultDepth() {
    return this.depthOverride.get() <= 0;
  }

  public int getDepth(boolean paramBoolean) {
    if (paramBoolean) {
      return this.maxDepth.get();
    }
    return isDefaultDepth() ? this.samplingRate.get() : this.depthOverride.get();
  }

  public void setDepthOverride(String paramString)
  {
    boolean bool = AgentFlags.controlFlag;

    if (StringUtils.isEmpty(paramString)) {
      this.depthOverride.set(0);
      if (!LOG.isDebugEnabled()) return;
      LOG.info(TEXT[8]);
      if (!bool) return;
    }
    this.depthOverride.set(StringUtils.parseInt(paramString, 0));
    if (LOG.isDebugEnabled())
      LOG.debug(new StringBuilder().append(TEXT[7]).append(this.depthOverride.get()).append("").toString());
  }

  public int getMaxDepth()
  {
    return this.maxDepth.get();
  }

  public void setMaxDepth(String paramString)
  {
    int i = StringUtils.parseInt(paramString, 50);
    if (i < 10) i = 10;
    this.maxDepth.set(i);
  }

  public int getQuietTime()
  {
    return this.quietTime.get();
  }

  public void setQuietTime(int paramInt)
  {
    this.quietTime.set(paramInt);
  }

  public boolean isRawSql()
  {
    return this.rawSql.get();
  }

  public void setRawSql(boolean paramBoolean)
  {
    this.rawSql.set(paramBoolean);
  }

  public void setExcludedPackages(String[] paramArrayOfString)
  {
    this.excludedPackages = normalize(paramArrayOfString);

    LOG.info(new StringBuilder().append(TEXT[10]).append(CollectionUtils2.toDisplayString(this.excludedPackages)).toString());
  }

  public void setIncludedPackages(String[] paramArrayOfString)
  {
    this.includedPackages = normalize(paramArrayOfString);

    LOG.info(new StringBuilder().append(TEXT[9]).append(CollectionUtils2.toDisplayString(this.includedPackages)).toString());
  }

  private String[] normalize(String[] paramArrayOfString) {
    boolean bool = AgentFlags.controlFlag;

    if ((paramArrayOfString == null) || (paramArrayOfString.length == 0)) return EMPTY;

    String[] arrayOfString = new String[paramArrayOfString.length];

    for (int i = 0; i < paramArrayOfString.length; i++) {
      String str1 = paramArrayOfString[i];
      try {
        String str2 = str1.substring(0, str1.indexOf(""));
        str2 = str2.substring(str2.indexOf("") + 1);
        if (LOG.isDebugEnabled()) LOG.debug(new StringBuilder().append(TEXT[3]).append(str2).toString());
        String str3 = StringUtils.trim(str2);
        if (!str3.endsWith("")) str3 = new StringBuilder().append(str3).append("").toString();
        arrayOfString[i] = str3;
      } catch (Exception localException) {
        LOG.warn(new StringBuilder().append(TEXT[4]).append(str1).toString(), localException);
      }

      if (bool) break;
    }

    return arrayOfString;
  }

  public void setExcludedClasses(String paramString) {
    this.excludedClasses = parseList(paramString);

    LOG.info(new StringBuilder().append(TEXT[0]).append(CollectionUtils2.toDisplayString(this.excludedClasses)).toString());
  }

  public void setIncludedClasses(String paramString) {
    this.includedClasses = parseList(paramString);

    LOG.info(new StringBuilder().append(TEXT[11]).append(CollectionUtils2.toDisplayString(this.includedClasses)).toString());
  }

  private String[] parseList(String paramString) {
    boolean bool = AgentFlags.controlFlag;

    if (StringUtils.isEmpty(paramString))
      return EMPTY;
    String[] arrayOfString = StringUtils.split(paramString);
    String[] result = new String[arrayOfString.length];
    for (int i = 0; i < arrayOfString.length; i++) {
      String str = StringUtils.trim(arrayOfString[i]);
      result[i] = (str.endsWith("") ? str : new StringBuilder().append(str).append("").toString());
      if (bool) break;
    }
    return result;
  }

  public boolean containsEntry(String paramString1, String paramString2)
  {
    Set localSet = (Set)CallElementFilter.jacksonMap.get(paramString1);
    if (localSet != null) {
      return localSet.contains(paramString2);
    }
    return false;
  }

  public boolean isExcluded(String paramString)
  {
    boolean bool = AgentFlags.controlFlag;

    for (int i = 0; i < this.excludedPackages.length; i++) {
      if (paramString.startsWith(this.excludedPackages[i])) return true;
      if (bool) break;
    }

    for (int i = 0; i < this.excludedClasses.length; i++) {
      if (paramString.startsWith(this.excludedClasses[i])) return true;
      if (bool) break;
    }

    return false;
  }

  public boolean isIncluded(String paramString)
  {
    boolean bool = AgentFlags.controlFlag;

    for (int i = 0; i < this.includedPackages.length; i++) {
      if (paramString.startsWith(this.includedPackages[i])) return true;
      if (bool) break;
    }

    for (int i = 0; i < this.includedClasses.length; i++) {
      if (paramString.startsWith(this.includedClasses[i])) return true;
      if (bool) break;
    }

    return false;
  }

  public boolean matches(String paramString, StackTraceArray<StackTraceElement> paramStackTraceArray, int paramInt) {
    if (!this.fullStackMode) {
      return matchesSimple(paramString);
    }

    return matchesDeep(paramString, paramStackTraceArray, paramInt);
  }

  private boolean matchesSimple(String paramString) {
    boolean bool = AgentFlags.controlFlag;
    int i = 0;
    boolean j = false;
    while (i < CallElementFilter.entryTypes.length) {
      if (paramString.startsWith(CallElementFilter.entryTypes[i])) {
        j = true;
        if (!bool)
          break;
      }
      i++;
      if (bool) {
        break;
      }
    }
    return j;
  }

  private boolean matchesDeep(String paramString, StackTraceArray<StackTraceElement> paramStackTraceArray, int paramInt) {
    boolean bool = AgentFlags.controlFlag;
    boolean j = false;

    if (!isFiltered(paramString))
    {
      if (isInternal(paramString)) {
        j = true;
        if (!bool) return j;
      }

      if (paramString.startsWith(TEXT[12]) && paramInt > 0 && paramStackTraceArray != null) {
        int k = paramInt - 1;
        // walk the calling frames from the nearest one outwards
        do
        {
          if (k < 0) return j;
          String str = paramStackTraceArray.get(k).getClassName();
          if (isFiltered(str) && !bool) return j;

          if (isInternal(str)) {
            j = true;
            if (!bool) return j;
          }

          k--;
        } while (!bool);
      }

    }

    return j;
  }

  private boolean isInternal(String paramString) {
    return paramString.startsWith(TEXT[6]);
  }

  private boolean isFiltered(String paramString) {
    boolean bool = AgentFlags.controlFlag;
    int i = 0;
    boolean j = false;
    while (i < CallElementFilter.knownTypes.length) {
      if (paramString.startsWith(CallElementFilter.knownTypes[i])) {
        j = true;
        if (!bool)
          break;
      }
      i++;
      if (bool) {
        break;
      }
    }
    return j;
  }

  /** Where call graph traces of debugging sessions are written. */
  public String getTraceDirectory()
  {
    return System.getProperty("java.io.tmpdir");
  }

  private volatile boolean enabled = true;

  /** Whether call stacks are sampled at all. */
  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean paramBoolean)
  {
    this.enabled = paramBoolean;
  }

  public String getName()
  {
    return this.name;
  }

  public void setMinDurationJdbc(int paramInt)
  {
    this.minDurationJdbc = paramInt;
  }

  public int getMinDurationJdbc() {
    return this.minDurationJdbc;
  }

  public void setFullStackMode(boolean paramBoolean)
  {
    this.fullStackMode = paramBoolean;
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
