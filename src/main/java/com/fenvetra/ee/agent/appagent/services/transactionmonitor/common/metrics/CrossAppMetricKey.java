/*
 * Identifies a cross-application metric by operation name, backend name, exit-point type, detail,
 * counter type, four alternate names, metric type and the application ID read from a shared
 * configuration channel. The constructor strips an optional prefix and suffix from the name and
 * computes the hash once by XOR-ing the hashes of the fields. equals compares that cached hash
 * before checking each field. createMetric calls buildRequest, which lays out a MetricNode path
 * chosen by the metric type, and wraps it in a MetricDefinition to obtain a MetricSpec from
 * MetricFactory. The active flag is kept apart from identity, so toggling it never changes hash or
 * equality.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.ActivatableKey;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;

public class CrossAppMetricKey
  implements ActivatableKey
{
  private final String operationName;
  /**
   * Holds the name with the prefix and suffix markers removed when wrapped. It is not reassigned
   * after construction.
   */
  private String name;
  /**
   * Keeps the name exactly as passed. buildRequest uses it for some property values.
   */
  private final String originalName;
  private final String displayName;
  private final String secondaryName;
  private final String fallbackName;
  private final String tertiaryName;
  private final String applicationId;
  private final String detail;
  /**
   * True when the passed name starts with STRINGS[1] and ends with STRINGS[0].
   */
  private final boolean wrapped;
  private final TransactionExitPointType exitPointType;
  protected final BTPerformanceCounterType counterType;
  protected boolean active;
  private final CrossAppDownstreamPerformanceCounterKey.MetricType metricType;
  private int cachedHash;
  /**
   * Shared by all instances and fetched on the first construction. The application ID is read from
   * it.
   */
  private static IConfigurationChannel configChannel;
  private final CrossAppBreadCrumb.CallType callType;
  /**
   * Filled by the static initializer with 11 entries: name markers at 0 and 1, and path segments
   * and property keys at 2 to 10 for buildRequest.
   */
  private static final String[] STRINGS;
  
  CrossAppMetricKey(String operationName, String name, TransactionExitPointType exitPointType, String detail, BTPerformanceCounterType counterType, String displayName, String secondaryName, String fallbackName, String tertiaryName, CrossAppDownstreamPerformanceCounterKey.MetricType metricType, CrossAppBreadCrumb.CallType type)
  {
    int flags = AgentFlags.flagCount;
    this.active = false;
    this.operationName = operationName;
    this.exitPointType = exitPointType;
    this.detail = detail;
    this.counterType = counterType;
    this.originalName = name;
    this.displayName = displayName;
    this.secondaryName = secondaryName;
    this.fallbackName = fallbackName;
    this.tertiaryName = tertiaryName;
    this.metricType = metricType;
    this.callType = type;
    if (configChannel == null) {
      // The return value is ignored here: getConfigChannel stores the channel in the static field,
      // and the next line reads that field.
      getConfigChannel();
    }
    this.applicationId = configChannel.getApplicationID();
    this.wrapped = ((name.startsWith(STRINGS[1])) && (name.endsWith(STRINGS[0])));
    if (this.wrapped) {
      // Removes both markers. For example, a prefix of length 2 and a suffix of length 1 turn a
      // 10-character name into substring(2, 9), 7 characters long. When the flag snapshot is
      // nonzero, the full name is kept instead.
      this.name = name.substring(STRINGS[1].length(), name.length() - STRINGS[0].length());
      if (flags != 0) {
        this.name = name;
      }
    }
    else
    {
      this.name = name;
    }
    // XOR makes the hash independent of order, so swapping values among the optional names yields
    // the same hash; equals still tells such keys apart. Empty optional strings are skipped, and
    // the stripped name is used rather than originalName.
    this.cachedHash = operationName.hashCode();
    this.cachedHash ^= this.name.hashCode();
    this.cachedHash ^= ConfigKeys.hashOf(this.exitPointType);
    if (!StringUtils.isEmpty(detail)) {
      this.cachedHash ^= detail.hashCode();
    }
    this.cachedHash ^= ConfigKeys.hashOf(this.counterType);
    if (!StringUtils.isEmpty(displayName)) {
      this.cachedHash ^= displayName.hashCode();
    }
    if (!StringUtils.isEmpty(secondaryName)) {
      this.cachedHash ^= secondaryName.hashCode();
    }
    if (!StringUtils.isEmpty(fallbackName)) {
      this.cachedHash ^= fallbackName.hashCode();
    }
    if (!StringUtils.isEmpty(tertiaryName)) {
      this.cachedHash ^= tertiaryName.hashCode();
    }
    if (metricType != null) {
      this.cachedHash ^= ConfigKeys.hashOf(metricType);
    }
    if (this.applicationId != null) {
      this.cachedHash ^= this.applicationId.hashCode();
    }
    // The counter is advanced from the snapshot taken at entry, not from its current value.
    if (AgentFlags.enabled) {
      AgentFlags.flagCount = (flags + 1);
    }
  }
  
  public BTPerformanceCounterType getCounterType()
  {
    return this.counterType;
  }
  
  protected MetricNode buildRequest()
  {
    int flags = AgentFlags.flagCount;
    MetricNode root = new MetricNode(MetricConstants.ROOT);
    // while the flag counter is set, each case continues into the next one
    switch (this.metricType)
    {
    case APP_SUMMARY_CROSS_APP:
      // Adds two path segments plus the resolved backend name and the original name.
      root.append(STRINGS[5]);
      root.append(STRINGS[3]);
      root.addProperty(STRINGS[4], resolveName());
      root.addProperty(STRINGS[10], this.originalName);
      if (flags == 0) {
        break;
      }
    case APP_SUMMARY_FOR_COMPONENT:
      root.append(STRINGS[5]);
      root.addProperty(STRINGS[8], this.fallbackName);
      root.addProperty(STRINGS[4], resolveName());
      root.addProperty(STRINGS[9], this.operationName);
      // Sync calls record displayName here, and every other call type records originalName.
      root.addProperty(STRINGS[10], this.callType == CrossAppBreadCrumb.CallType.SYNC ? this.displayName : this.originalName);
      if (flags == 0) {
        break;
      }
    case BT_METRIC_FOR_UPSTREAM_BT_ASYNC:
      root.append(STRINGS[7]);
      root.addProperty(STRINGS[2], this.secondaryName);
      root.addProperty(STRINGS[8], this.displayName);
      root.addProperty(STRINGS[4], resolveName());
      // Wrapped names record the raw name here, and unwrapped names record fallbackName.
      root.addProperty(STRINGS[6], this.wrapped ? this.originalName : this.fallbackName);
      root.addProperty(STRINGS[9], this.operationName);
      root.addProperty(STRINGS[4], resolveName());
      root.addProperty(STRINGS[6], this.fallbackName);
      if (flags == 0) {
        break;
      }
    case BT_METRIC_FOR_DOWNSTREAM_BT_SYNC:
      root.append(STRINGS[7]);
      root.addProperty(STRINGS[2], this.tertiaryName);
      root.addProperty(STRINGS[8], this.fallbackName);
      // Unlike the other cases, the backend property here is the key ConfigKeys derives from the
      // type rather than the resolver's backend name.
      root.addProperty(STRINGS[4], ConfigKeys.keyFor(this.exitPointType, this.exitPointType));
      root.addProperty(STRINGS[9], this.operationName);
      root.addProperty(STRINGS[10], this.displayName);
      if (flags == 0) {
        break;
      }
    case BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC:
      root.append(STRINGS[7]);
      root.addProperty(STRINGS[2], this.tertiaryName);
      root.addProperty(STRINGS[8], this.fallbackName);
      root.addProperty(STRINGS[4], resolveName());
      root.addProperty(STRINGS[9], this.operationName);
      // Mirrors the upstream case: wrapped names record the raw name, others fallbackName.
      root.addProperty(STRINGS[10], this.wrapped ? this.originalName : this.fallbackName);
    }
    return root;
  }
  
  public MetricSpec createMetric()
  {
    // The path comes from buildRequest, and the metric name comes from the counter type.
    MetricNode root = buildRequest();
    MetricDefinition key = new MetricDefinition(root, MetricKeys.nameOf(this.counterType));
    MetricSpec metric = MetricFactory.create(key.getPath(), this.counterType);
    return metric;
  }
  
  private static IConfigurationChannel getConfigChannel()
  {
    // Looks the channel up only while the cached field is null. After that, every call returns the
    // stored channel.
    if (configChannel == null) {
      configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
    }
    return configChannel;
  }
  
  @Override
  public int hashCode()
  {
    return this.cachedHash;
  }
  
  private String resolveName()
  {
    // Asks the policy factory on every call rather than caching the result, so the backend name
    // follows whatever the resolver returns at build time.
    return ExitPointPolicyFactory.getInstance().resolveBackendName(this.exitPointType, this.detail);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Reference equality short-circuits. Otherwise the cheap cached-hash check runs before the
    // field comparisons. originalName, wrapped, callType and active are not compared, so keys
    // differing only in these are equal.
    boolean equals = this == obj;
    if ((!equals) && ((obj instanceof CrossAppMetricKey)))
    {
      CrossAppMetricKey other = (CrossAppMetricKey)obj;
      equals = (this.cachedHash == other.cachedHash) && (this.exitPointType == other.exitPointType) && (this.counterType == other.counterType) && (StringUtils.areEqual(this.detail, other.detail)) && (StringUtils.areEqual(this.operationName, other.operationName)) && (StringUtils.areEqual(this.name, other.name)) && (StringUtils.areEqual(this.displayName, other.displayName)) && (StringUtils.areEqual(this.secondaryName, other.secondaryName)) && (StringUtils.areEqual(this.fallbackName, other.fallbackName)) && (StringUtils.areEqual(this.tertiaryName, other.tertiaryName)) && (StringUtils.areEqual(this.metricType, other.metricType)) && (StringUtils.areEqual(this.applicationId, other.applicationId));
    }
    return equals;
  }
  
  /**
   * Does nothing, so the key keeps all its state.
   */
  public void reset() {}
  
  public void setActive(boolean active)
  {
    // Affects neither hashCode nor equals, so it can change while the key sits in a hash-based
    // collection.
    this.active = active;
  }
  
  public boolean isActive()
  {
    return this.active;
  }
  
  static
  {
    // Each entry is built the same way: its characters are XORed in place with a key cycling every
    // five positions and then interned.
    String[] strings = new String[11];
    char[] chars = "".toCharArray();int length = chars.length;char[] buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    String decoded = new String(buffer).intern();
    strings[0] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[1] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[2] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[3] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[4] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[5] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[6] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[7] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[8] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[9] = decoded;
    
    chars = "".toCharArray();
    length = chars.length;
    buffer = chars;for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 'r' : i % 5 == 1 ? 'S' : i % 5 == 2 ? 'i' : i % 5 == 3 ? ',' : '?')));
    }
    decoded = new String(buffer).intern();
    strings[10] = decoded;
    
    STRINGS = strings;
  }
}
