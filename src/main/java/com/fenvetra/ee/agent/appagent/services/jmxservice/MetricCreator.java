/*
 * Creates aggregated metrics through AgentContext2.createMetric, with one method per combination
 * of aggregator type and time rollup. Methods that take an owner build the metric path from a
 * MetricDefinition of the owner and name; the others take the path directly. Every method uses
 * individual cluster rollup and regular-counter hole handling. A creation, collection or
 * definition failure is turned into a warning that names the path, followed by a null return, so
 * callers must handle null.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MetricCreator
{
  private static final Logger LOGGER;
  /**
   * Warning prefixes: 2 for creation, 0 for collection and 1 for definition failures.
   */
  private static final String[] STRINGS = {
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare(""))
  };

  static
  {
    LOGGER = Logger.getLogger(decode(prepare("")));
  }

  /**
   * Observation aggregator with current time rollup, keyed by the owner's path.
   */
  public AggregatedMetric getMetricForOwner(MetricNode owner, String name, AgentContext2 agentContext)
  {
    MetricDefinition descr = new MetricDefinition(owner, name);
    String key = descr.getPath();

    AggregatedMetric result = null;
    try {
      result = agentContext
        .createMetric(key, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);
    } catch (MetricCreationException e) {
      // Each of the three failure types logs its own prefix followed by the path, with the
      // exception attached, and the method then returns null.
      LOGGER.log(Level.WARN, STRINGS[2] + key + "", e);
    } catch (MetricCollectionException e) {
      LOGGER.log(Level.WARN, STRINGS[0] + key + "", e);
    } catch (MetricDefinitionException e) {
      LOGGER.log(Level.WARN, STRINGS[1] + key + "", e);
    }
    return result;
  }

  /**
   * Same settings as getMetricForOwner, but the caller supplies the full path.
   */
  public AggregatedMetric getMetric(String key, AgentContext2 agentContext) {
    AggregatedMetric result = null;
    try {
      result = agentContext
        .createMetric(key, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);
    } catch (MetricCreationException e) {
      LOGGER.log(Level.WARN, STRINGS[2] + key + "", e);
    } catch (MetricCollectionException e) {
      LOGGER.log(Level.WARN, STRINGS[0] + key + "", e);
    } catch (MetricDefinitionException e) {
      LOGGER.log(Level.WARN, STRINGS[1] + key + "", e);
    }
    return result;
  }

  /**
   * Forever-increasing observation aggregator keyed by the owner's path; this variant rolls up
   * over time by sum.
   */
  public AggregatedMetric getForeverIncreasingMetricForOwner(MetricNode owner, String name, AgentContext2 agentContext)
  {
    MetricDefinition descr = new MetricDefinition(owner, name);
    String key = descr.getPath();

    AggregatedMetric result = null;
    try
    {
      result = agentContext
        .createMetric(key, MetricAggregatorType.OBSERVATION_FOREVERINCREASING,
        MetricTimeRollupType.SUM,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);
    } catch (MetricCreationException e) {
      LOGGER.log(Level.WARN, STRINGS[2] + key + "", e);
    } catch (MetricCollectionException e) {
      LOGGER.log(Level.WARN, STRINGS[0] + key + "", e);
    } catch (MetricDefinitionException e) {
      LOGGER.log(Level.WARN, STRINGS[1] + key + "", e);
    }
    return result;
  }

  /**
   * Same aggregator as getForeverIncreasingMetricForOwner, but with current time rollup instead of
   * sum, for a caller-supplied path.
   */
  public AggregatedMetric getForeverIncreasingMetric(String key, AgentContext2 agentContext)
  {
    AggregatedMetric result = null;
    try
    {
      result = agentContext
        .createMetric(key, MetricAggregatorType.OBSERVATION_FOREVERINCREASING,
        MetricTimeRollupType.CURRENT,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);
    } catch (MetricCreationException e) {
      LOGGER.log(Level.WARN, STRINGS[2] + key + "", e);
    } catch (MetricCollectionException e) {
      LOGGER.log(Level.WARN, STRINGS[0] + key + "", e);
    } catch (MetricDefinitionException e) {
      LOGGER.log(Level.WARN, STRINGS[1] + key + "", e);
    }
    return result;
  }

  /**
   * Observation aggregator averaged over time; JmxMetricCollector feeds its rates into a metric
   * made here.
   */
  public AggregatedMetric getAverageMetric(String key, AgentContext2 agentContext)
  {
    AggregatedMetric result = null;
    try
    {
      result = agentContext
        .createMetric(key, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);
    } catch (MetricCreationException e) {
      LOGGER.log(Level.WARN, STRINGS[2] + key + "", e);
    } catch (MetricCollectionException e) {
      LOGGER.log(Level.WARN, STRINGS[0] + key + "", e);
    } catch (MetricDefinitionException e) {
      LOGGER.log(Level.WARN, STRINGS[1] + key + "", e);
    }
    return result;
  }

  // Prepares an encoded string constant for decoding.
  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x4b;
    }
    return chars;
  }

  // Decodes a string constant with a five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 9; break;
      case 1:
        key = 48; break;
      case 2:
        key = 22; break;
      case 3:
        key = 69; break;
      default:
        key = 75;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
