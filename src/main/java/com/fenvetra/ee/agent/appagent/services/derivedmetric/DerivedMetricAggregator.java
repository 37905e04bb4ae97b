/*
 * Exposes one derived metric definition to the metric collector as an aggregated metric whose
 * value is computed on demand rather than accumulated. DerivedMetricService creates one per
 * definition and registers it under the definition's metric name. When the collector asks for the
 * current value, the definition computes it, and a failure is logged through the service's logger
 * and reported as 0. The push-style methods ignore their input, so nothing recorded through them
 * changes the reported value.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

class DerivedMetricAggregator
  implements AggregatedMetric
{
  final DerivedMetricDefinition definition;
  final DerivedMetricService owner;
  /**
   * Prefix of the error logged when computation fails; the definition's string form follows it.
   */
  private static final String LOG_PREFIX;

  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 14; break;
      case 1:
        key = 101; break;
      case 2:
        key = 16; break;
      case 3:
        key = 38; break;
      default:
        key = 17;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    LOG_PREFIX = new String(chars).intern();
  }

  DerivedMetricAggregator(DerivedMetricService owner, DerivedMetricDefinition definition)
  {
    this.owner = owner;
    this.definition = definition;
  }

  /**
   * Any fractional part of the computed value is dropped by the long cast, and on any exception
   * the value stays 0.
   */
  public RawMetricValue getCurrentValue()
  {
    long value = 0L;
    try {
      value = (long)this.definition.computeValue();
    } catch (Exception e) {
      DerivedMetricService.getLogger().error(LOG_PREFIX + this.definition);
    }
    // The one value fills every slot of the raw value except the second, which is fixed at 1.
    return new RawMetricValue(value, 1L, value, value, value);
  }

  public void setAggregationSink(AggregationSink aggregationSink)
  {
  }

  public void addValue(long value) {
  }

  public void addValueWithFlush(long value, boolean flushRequested) {
  }

  public void addAggregate(long min, long max, long sum, long count) {
  }

  public void setAbsoluteValue(long absoluteValue) {
  }

  public long getCount() {
    // 0 because values are never added; the reported value comes from the definition, not from
    // counted samples.
    return 0L;
  }

  /** The derived value itself: one computed value, with no spread. */
  public float getAverage() {
    return getCurrentValue().getValue();
  }

  public float getStandardDeviation() {
    return 0F;
  }

  public void reset() {
  }

  public void clear() {
  }

  public MetricAggregatorType getAggregatorType() {
    return MetricAggregatorType.SUM;
  }

  public boolean isEnabled() {
    return true;
  }
}
