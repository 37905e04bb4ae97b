/*
 * Turns a series of timestamped JMX counter samples into a rate metric. Each sample goes through a
 * RateCalculator built with the given scale, and each rate it produces is added to an average
 * metric that MetricCreator creates under a fixed name.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;

public class JmxMetricCollector
  implements JmxMetricSource
{
  private final AggregatedMetric metric;
  private final RateCalculator calculator;
  private static final String metricName;

  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 23; break;
      case 1:
        key = 3; break;
      case 2:
        key = 51; break;
      case 3:
        key = 32; break;
      default:
        key = 9;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    metricName = new String(chars).intern();
  }

  public JmxMetricCollector(AgentContext2 agentContext, MetricCreator metricCreator, int scale)
  {
    this.metric = metricCreator.getAverageMetric(metricName, agentContext);
    this.calculator = new RateCalculator(scale);
  }

  public void sample(long timestamp, long value) {
    long rate = this.calculator.calculate(timestamp, value);
    // -1 means no rate was computed: either this is the first sample or its timestamp is not later
    // than the previous one.
    if (rate != -1L)
      this.metric.addValue(rate);
  }
}
