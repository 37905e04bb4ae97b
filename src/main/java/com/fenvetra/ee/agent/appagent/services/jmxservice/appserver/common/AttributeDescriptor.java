/*
 * Holds the settings for one MBean attribute that is turned into a metric: the attribute and
 * metric names, an optional field name, four aggregation and rollup types, and exported and
 * cumulative flags. The enum setters ignore null, so each type keeps its default until a non-null
 * value arrives, and a counter can be raised each time the attribute is seen or used. toString
 * reports only the MBean attribute name and the field name, with labels taken from a static table
 * built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Value object to store attribute information.
 */
public class AttributeDescriptor
{
  /**
   * Starts at zero and only grows through incrementCount; nothing here resets it, so it counts
   * over the object's whole life.
   */
  private int count = 0;

  private String mbeanAttributeName;

  private String metricName;

  private String fieldName;

  /**
   * These defaults apply whenever a setter is never called or is called with null, e.g.
   * setAggregatorType(null) leaves AVERAGE in place.
   */
  private MetricAggregatorType aggregatorType = MetricAggregatorType.AVERAGE;
  private MetricTimeRollupType timeRollupType = MetricTimeRollupType.AVERAGE;
  private MetricClusterRollupType clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
  private MetricHoleHandlingType holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;

  private boolean exported = false;

  private boolean cumulative = false;

  public int getCount()
  {
    return count;
  }

  public void incrementCount()
  {
    count++;
  }
  
  public String getMbeanAttributeName()
  {
    return mbeanAttributeName;
  }

  public void setMbeanAttributeName(String mbeanAttributeName)
  {
    this.mbeanAttributeName = mbeanAttributeName;
  }

  public String getMetricName()
  {
    return metricName;
  }

  public void setMetricName(String metricName)
  {
    this.metricName = metricName;
  }

  public String getFieldName()
  {
    return fieldName;
  }

  public void setFieldName(String fieldName)
  {
    this.fieldName = fieldName;
  }

  public MetricAggregatorType getAggregatorType()
  {
    return aggregatorType;
  }

  /**
   * Null is ignored rather than stored, so getAggregatorType never returns null; the other three
   * enum setters follow the same rule.
   */
  public void setAggregatorType(MetricAggregatorType aggregatorType)
  {
    if (aggregatorType != null)
    {
      this.aggregatorType = aggregatorType;
    }
  }

  public MetricTimeRollupType getTimeRollupType()
  {
    return timeRollupType;
  }

  public void setTimeRollupType(MetricTimeRollupType timeRollupType)
  {
    if (timeRollupType != null)
    {
      this.timeRollupType = timeRollupType;
    }
  }

  public MetricClusterRollupType getClusterRollupType()
  {
    return clusterRollupType;
  }

  public void setClusterRollupType(MetricClusterRollupType clusterRollupType)
  {
    if (clusterRollupType != null)
    {
      this.clusterRollupType = clusterRollupType;
    }
  }

  public void setHoleHandlingType(MetricHoleHandlingType holeHandlingType)
  {
    if (holeHandlingType != null)
    {
      this.holeHandlingType = holeHandlingType;
    }
  }

  public MetricHoleHandlingType getHoleHandlingType()
  {
    return holeHandlingType;
  }

  public boolean isExported()
  {
    return exported;
  }

  public void setExported(boolean export)
  {
    this.exported = export;
  }

  public boolean isCumulative()
  {
    return cumulative;
  }

  public void setCumulative(boolean cumulative)
  {
    this.cumulative = cumulative;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // An unset name is appended as the text null by StringBuilder, so toString does not fail on a
    // fresh object.
    sb.append(strings[1]).append(mbeanAttributeName);
    sb.append(strings[0]).append(fieldName);
    return sb.toString();
  }

  // Decodes the strings used by toString.
  static
  {
    // Each label is built by XORing every character with a key that cycles through five values by
    // position, and the result is interned.
    String s;
    char chars[] = "".toCharArray();
    int j = chars.length;
    for(int i = 0; j > i; i++)
    {
      char c = chars[i];
      int key;
      switch(i % 5)
      {
      default:
        key = 60;
        break;

      case 0:
        key = 43;
        break;

      case 1:
        key = 69;
        break;

      case 2:
        key = 17;
        break;

      case 3:
        key = 31;
        break;
      }
      chars[i] = (char)(c ^ key);
    }

    s = (new String(chars)).intern();
    String s1;
    char chars1[] = "".toCharArray();
    j = chars1.length;
    for(int k = 0; j > k; k++)
    {
      char c1 = chars1[k];
      int key;
      switch(k % 5)
      {
      default:
        key = 60;
        break;

      case 0:
        key = 43;
        break;

      case 1:
        key = 69;
        break;

      case 2:
        key = 17;
        break;

      case 3:
        key = 31;
        break;
      }
      chars1[k] = (char)(c1 ^ key);
    }

    s1 = (new String(chars1)).intern();
    // The order here fixes the indexes toString reads: s is entry 0 and s1 is entry 1.
    strings = (new String[] {
            s, s1
    });
  }

  /**
   * Assigned once in the static block, which runs before any toString call can read it.
   */
  private static final String strings[];
}
