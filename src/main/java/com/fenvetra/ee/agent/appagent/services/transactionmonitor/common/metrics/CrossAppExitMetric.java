/*
 * Represents one exit-call metric value, identified by exit-point type, name, target, async flag
 * and optional call info on top of the base class fields. createMetric starts from the base
 * request node, adds a backend-name property and a target property, and turns the path into a
 * MetricSpec through MetricFactory. Instances can be reused through a single-slot pool: obtain and
 * obtainWithInfo take the parked instance or build a new one, and recycle resets an instance and
 * parks it. equals and hashCode extend the base class comparison with this class's identifying
 * fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricDefinition;
import org.apache.log4j.Logger;

import java.util.List;

public class CrossAppExitMetric
  extends PooledMetricValue
{
  private static final Logger log = Logger.getLogger(decode(prepare("")));
  
  protected TransactionExitPointType exitPointType;
  
  protected String name;
  
  protected String target;
  protected boolean async;
  protected ExitCallInfo exitCallInfo;
  private final DiscoveryFilter resolver;
  /**
   * Holds at most one idle instance: recycle fills it only when get returns null, and obtain
   * empties it before reusing the instance.
   */
  private static ThreadLocalHolder<CrossAppExitMetric> pool = new ThreadLocalHolder();
  /**
   * Indexes 0 and 1 are used by toString, 2 by trace logging, 3 and 4 as property keys in
   * createMetric, and 5 and 6 to format an async target.
   */
  private static final String[] STRINGS = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };
  
  public CrossAppExitMetric(long timestamp, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries, TransactionExitPointType exitPointType, String name, String target, boolean async)
  {
    super(timestamp, counterType, entries);
    this.exitPointType = exitPointType;
    this.name = name;
    this.target = target;
    this.async = async;
    this.resolver = ExitPointPolicyFactory.getInstance();
  }
  
  /**
   * Same as the target-based constructor, but takes the discovery filter from the caller instead
   * of the factory.
   */
  public CrossAppExitMetric(long timestamp, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries, TransactionExitPointType exitPointType, String name, String target, boolean async, DiscoveryFilter resolver)
  {
    super(timestamp, counterType, entries);
    this.exitPointType = exitPointType;
    this.name = name;
    this.target = target;
    this.async = async;
    this.resolver = resolver;
  }
  
  /**
   * Leaves target null, so instances built this way report isAggregated as true and are told apart
   * by their call info.
   */
  public CrossAppExitMetric(long timestamp, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries, TransactionExitPointType exitPointType, String name, ExitCallInfo exitCallInfo, boolean async)
  {
    super(timestamp, counterType, entries);
    this.exitPointType = exitPointType;
    this.name = name;
    this.exitCallInfo = exitCallInfo;
    this.async = async;
    this.resolver = ExitPointPolicyFactory.getInstance();
  }
  
  public TransactionExitPointType getExitPointType()
  {
    return this.exitPointType;
  }
  
  public String getTarget()
  {
    return this.target;
  }
  
  @Override
  public boolean isAggregated()
  {
    // obtainWithInfo also leaves target null, so every call-info metric counts as aggregated.
    return this.target == null;
  }
  
  public ExitCallInfo getExitCallInfo()
  {
    return this.exitCallInfo;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  @Override
  public MetricSpec createMetric(long timestamp)
  {
    MetricNode root = createRequest(timestamp);
    String backendName = null;
    if (this.resolver.isTrackedByName(this.exitPointType, this.name)) {
      backendName = this.name;
      if (AgentFlags.flagCount != 0) {
        backendName = ConfigKeys.keyFor(this.exitPointType, this.exitPointType);
      }
    } else {
      backendName = ConfigKeys.keyFor(this.exitPointType, this.exitPointType);
    }
    root.addProperty(STRINGS[4], backendName);
    // Async metrics format the target together with a fixed prefix. Sync metrics use the target as
    // is, which is null for aggregated metrics.
    root.addProperty(STRINGS[3], this.async ? String.format(STRINGS[6], new Object[] { STRINGS[5], this.target }) : this.target);
    
    MetricDefinition key = new MetricDefinition(root, MetricKeys.nameOf(this.counterType));
    if (log.isTraceEnabled()) {
      log.trace(STRINGS[2] + key + "");
    }
    MetricSpec metric = MetricFactory.create(key.getPath(), this.counterType);
    return metric;
  }
  
  @Override
  public int hashCode()
  {
    int code = super.hashCode();
    if (this.target != null)
    {
      code = 37 * (37 * code + this.target.hashCode()) + com.fenvetra.ee.util.ConfigKeys.hashOf(this.exitPointType);
      if (this.name == null) {
        return code;
      }
      code = code * 37 + this.name.hashCode();
      if (AgentFlags.flagCount == 0) {
        return code;
      }
    }
    if (this.exitCallInfo != null) {
      code = 37 * code + this.exitCallInfo.hashCode();
    }
    return code;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CrossAppExitMetric)) {
      return false;
    }
    CrossAppExitMetric other = (CrossAppExitMetric)obj;
    if (super.equals(other))
    {
      if (this.exitPointType != other.getExitPointType()) {
        return false;
      }
      if (!StringUtils.areEqual(this.name, other.name)) {
        return false;
      }
      if (!StringUtils.areEqual(this.target, other.getTarget())) {
        return false;
      }
      if (!sameCallInfo(this.exitCallInfo, other.getExitCallInfo())) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  private static boolean sameCallInfo(ExitCallInfo callInfo1, ExitCallInfo callInfo2)
  {
    // True for the same reference, which covers both being null. If only the first is null, the
    // result is false. Otherwise the first object's equals decides.
    return (callInfo1 == callInfo2) || ((callInfo1 != null) && (callInfo1.equals(callInfo2)));
  }
  
  @Override
  public String toString()
  {
    return super.toString() + STRINGS[0] + this.target + STRINGS[1] + this.exitPointType + "";
  }
  
  public static CrossAppExitMetric obtain(long timestamp, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries, TransactionExitPointType exitPointType, String target, boolean async)
  {
    CrossAppExitMetric pooled = pool.get();
    if (pooled == null) {
      return new CrossAppExitMetric(timestamp, counterType, entries, exitPointType, null, target, async);
    }
    // Emptying the slot first means a second obtain on the same slot before recycle builds a new
    // object instead of handing out this one again.
    pool.set(null);
    pooled.timestamp = timestamp;
    pooled.counterType = counterType;
    pooled.entries = entries;
    pooled.exitPointType = exitPointType;
    pooled.target = target;
    // Cleared so a reused instance does not carry over the call info of its previous use.
    // obtainWithInfo sets it afterwards.
    pooled.exitCallInfo = null;
    pooled.async = async;
    return pooled;
  }
  
  public static CrossAppExitMetric obtainWithInfo(long timestamp, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries, TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo, boolean async)
  {
    // Passes a null target, so the result is aggregated and keyed by the call info set below.
    CrossAppExitMetric pooled = obtain(timestamp, counterType, entries, exitPointType, (String)null, async);
    pooled.exitCallInfo = exitCallInfo;
    return pooled;
  }
  
  @Override
  public void recycle()
  {
    if ((this.pooled) && (pool.get() == null))
    {
      reset();
      pool.set(this);
    }
  }
  
  @Override
  protected void reset()
  {
    super.reset();
    this.exitPointType = null;
    this.target = null;
    this.exitCallInfo = null;
  }
  
  public boolean isAsync()
  {
    return this.async;
  }
  
  private static char[] prepare(String s)
  {
    char[] c = s.toCharArray();
    if (c.length == 1)
    {
      c[0] = ((char)(c[0] ^ 'A'));
    }
    return c;
  }
  
  private static String decode(char[] c)
  {
    int length = c.length;
    char[] buffer = c;
    for (int i = 0; i < (length = length); i++)
    {
      char value = buffer[i];int index = i;char[] target = buffer;target[index] = ((char)(value ^ (i % 5 == 0 ? 85 : i % 5 == 1 ? 12 : i % 5 == 2 ? 52 : i % 5 == 3 ? 73 : 65)));
    }
    return new String(buffer).intern();
  }
}
