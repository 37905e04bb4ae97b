package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class CallStackMonitor
  implements ConfigListener, ServicePropertyListener
{
  private static final Logger LOG;

  private final CallStackConfig config;
  private long lastModificationTimestamp;
  private static final String[] TEXT = { decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")) };

  static
  {
    LOG = Logger.getLogger(decode(prepare("")));
  }

  public CallStackMonitor(CallStackConfig paramCallStackConfig, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    this.config = paramCallStackConfig;
    applyDefaults(paramString1, paramString2, paramString3, paramString4);
  }

  private void applyDefaults(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    String str = TEXT[7];
    servicePropertyChanged(str, TEXT[5], paramString1);
    servicePropertyChanged(str, TEXT[4], paramString2);
    servicePropertyChanged(str, TEXT[1], paramString3);
    servicePropertyChanged(str, TEXT[2], paramString4);
  }

  public void servicePropertyChanged(String paramString1, String paramString2, String paramString3)
  {
    boolean bool = AgentFlags.controlFlag;

    LOG.info(TEXT[0] + paramString2 + TEXT[6] + paramString3);
    if (paramString2.equals(TEXT[5])) {
      this.config.setDepthOverride(paramString3);
      if (!bool) return;
    }
    if (paramString2.equals(TEXT[4])) {
      this.config.setIncludedClasses(paramString3);
      if (!bool) return;
    }
    if (paramString2.equals(TEXT[1])) {
      this.config.setExcludedClasses(paramString3);
      if (!bool) return;
    }
    if (paramString2.equals(TEXT[2])) {
      this.config.setMaxDepth(paramString3);
      if (!bool) return;
    }
    if (paramString2.equals(TEXT[3]))
      this.config.setFullStackMode(StringUtils.parseBoolean(paramString3, false));
  }

  public void applyRequestOptions(ConfigChangeEvent paramConfigChangeEvent) {
    if (paramConfigChangeEvent.isResetRequested()) {
      paramConfigChangeEvent.setLastModificationTimestamp(-1L);
      if (!AgentFlags.controlFlag) return;
    }
    paramConfigChangeEvent.setLastModificationTimestamp(this.lastModificationTimestamp);
  }

  public void updateRules(ConfigChangeEvent paramConfigChangeEvent)
  {
    ApplicationConfiguration localApplicationConfiguration = paramConfigChangeEvent.getApplicationConfiguration();
    if (localApplicationConfiguration == null) return;
    CallGraphConfiguration localCallGraphConfiguration = localApplicationConfiguration.getCallGraphConfiguration();
    this.lastModificationTimestamp = localApplicationConfiguration.getLastModificationTimestamp();

    this.config.setQuietTime(localApplicationConfiguration.getSnapshotQuietTimePostSLAFailureInMinutes());
    this.config.setSamplingRate(localCallGraphConfiguration.getSamplingRateInMilliSeconds());
    this.config.setRawSql(localCallGraphConfiguration.isRawSQL());
    this.config.setMinDurationJdbc(localCallGraphConfiguration.getMinDurationForJDBCCallsInMilliSeconds());
    this.config.setExcludedPackages(localCallGraphConfiguration.getExcludedPackages());
    this.config.setIncludedPackages(localCallGraphConfiguration.getIncludedPackages());
    DiagnosticMode.setHotspotsEnabled(localCallGraphConfiguration.isHotspotsEnabled());
  }

  // first step of decoding an obfuscated string literal
  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x1e;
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
          key = 7;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 71;
          break;
        default:
          key = 30;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
