/*
 * Feeds a shared CallStackConfig from two sources. Service property changes, including the startup
 * values passed to the constructor, are routed by property name to the matching setter. Server
 * config-change responses copy call-graph settings into the config and record the
 * last-modification timestamp. applyRequestOptions sends that timestamp back on the next request,
 * or -1 when a reset is requested.
 */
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
  /**
   * Stays 0 until updateRules sees a non-null application configuration.
   */
  private long lastModificationTimestamp;
  private static final String[] TEXT = { decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")) };

  static
  {
    LOG = Logger.getLogger(decode(prepare("")));
  }

  /**
   * Replays the startup values through the property-change path, so startup and runtime settings
   * are parsed and logged the same way.
   */
  public CallStackMonitor(CallStackConfig callStackConfig, String depthOverride, String includedClasses, String excludedClasses, String maxDepth)
  {
    this.config = callStackConfig;
    applyDefaults(depthOverride, includedClasses, excludedClasses, maxDepth);
  }

  private void applyDefaults(String depthOverride, String includedClasses, String excludedClasses, String maxDepth)
  {
    // servicePropertyChanged does not read serviceName, so this value only labels the calls.
    String serviceName = TEXT[7];
    servicePropertyChanged(serviceName, TEXT[5], depthOverride);
    servicePropertyChanged(serviceName, TEXT[4], includedClasses);
    servicePropertyChanged(serviceName, TEXT[1], excludedClasses);
    servicePropertyChanged(serviceName, TEXT[2], maxDepth);
  }

  /**
   * Logs every change, then checks propertyName against TEXT[5], TEXT[4], TEXT[1], TEXT[2] and
   * TEXT[3] in that order. With AgentFlags.controlFlag false it returns after the first match; an
   * unknown name is only logged. The full-stack value is parsed as a boolean that defaults to
   * false.
   */
  public void servicePropertyChanged(String serviceName, String propertyName, String value)
  {
    boolean controlFlag = AgentFlags.controlFlag;

    LOG.info(TEXT[0] + propertyName + TEXT[6] + value);
    if (propertyName.equals(TEXT[5])) {
      this.config.setDepthOverride(value);
      if (!controlFlag) return;
    }
    if (propertyName.equals(TEXT[4])) {
      this.config.setIncludedClasses(value);
      if (!controlFlag) return;
    }
    if (propertyName.equals(TEXT[1])) {
      this.config.setExcludedClasses(value);
      if (!controlFlag) return;
    }
    if (propertyName.equals(TEXT[2])) {
      this.config.setMaxDepth(value);
      if (!controlFlag) return;
    }
    if (propertyName.equals(TEXT[3]))
      this.config.setFullStackMode(StringUtils.parseBoolean(value, false));
  }

  /**
   * A reset sends -1 in place of the stored timestamp. Otherwise the last timestamp received is
   * sent back.
   */
  public void applyRequestOptions(ConfigChangeEvent request) {
    if (request.isResetRequested()) {
      request.setLastModificationTimestamp(-1L);
      if (!AgentFlags.controlFlag) return;
    }
    request.setLastModificationTimestamp(this.lastModificationTimestamp);
  }

  /**
   * Does nothing when the response carries no application configuration. The timestamp is stored
   * before the settings are applied. The package lists are normalized and logged again on each
   * call, and the hotspot setting goes to DiagnosticMode rather than to the config.
   */
  public void updateRules(ConfigChangeEvent response)
  {
    ApplicationConfiguration applicationConfiguration = response.getApplicationConfiguration();
    if (applicationConfiguration == null) return;
    CallGraphConfiguration callGraphConfiguration = applicationConfiguration.getCallGraphConfiguration();
    this.lastModificationTimestamp = applicationConfiguration.getLastModificationTimestamp();

    this.config.setQuietTime(applicationConfiguration.getSnapshotQuietTimePostSLAFailureInMinutes());
    this.config.setSamplingRate(callGraphConfiguration.getSamplingRateInMilliSeconds());
    this.config.setRawSql(callGraphConfiguration.isRawSQL());
    this.config.setMinDurationJdbc(callGraphConfiguration.getMinDurationForJDBCCallsInMilliSeconds());
    this.config.setExcludedPackages(callGraphConfiguration.getExcludedPackages());
    this.config.setIncludedPackages(callGraphConfiguration.getIncludedPackages());
    DiagnosticMode.setHotspotsEnabled(callGraphConfiguration.isHotspotsEnabled());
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
