/*
 * Wraps one JMXAttributeDefinition from the controller and adds the run-time state the agent keeps
 * for it: metric specs, observers, the ObjectNames it has been registered under, several status
 * flags and an invocation counter. Names and types are read through from the wrapped definition on
 * every call, and the type getters turn an empty string into a fixed default before handing
 * anything else to ConfigKeys.parseEnum. None of the collections or flags is synchronized, so
 * threads sharing an instance have to coordinate among themselves. toString combines the attribute
 * and field names with the wrapped definition's own text.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Value object wrapper around value object
 */
public class JmxMetricDefinition
{

  /**
   * Set only by the constructor; every name and type getter dereferences it.
   */
  private JMXAttributeDefinition attributeDefinition;


  /**
   * The values carry no meaning: putMetricAttribute stores the same lock object for every spec, so
   * the map works as a set of specs.
   */
  private Map<MetricSpec, Object> metricAttributes = new HashMap<MetricSpec, Object>();
  private List<MetricObserver> observers = new ArrayList<MetricObserver>();

  private boolean cached = false;
  private boolean initialized = false;
  private int invocationCount = 0;

  /**
   * HashSet relies on ObjectName equality, so adding an equal name twice keeps a single entry.
   */
  private Set<ObjectName> registeredNames = new HashSet<ObjectName>();

  private Object lock = new Object();

  private boolean registered = false;
  private boolean collecting = false;

  public void acceptLabel(String label)
  {
  }

  public void acceptClusterRollup(MetricClusterRollupType clusterRollupType)
  {
  }

  public void acceptHoleHandling(MetricHoleHandlingType holeHandlingType)
  {
  }

  public void acceptDescription(String description)
  {
  }

  public void acceptCategory(String category)
  {
  }

  public void acceptAggregator(MetricAggregatorType aggregatorType)
  {
  }

  public void acceptTimeRollup(MetricTimeRollupType timeRollupType)
  {
  }

  public boolean isRegistered() {
    return registered;
  }

  public void setRegistered(boolean registered) {
    this.registered = registered;
  }

  /**
   * Goes through getMetricAggregatorType, so an unset aggregator reads as AVERAGE and gives false.
   */
  public boolean isForeverIncreasing()
  {
    return getMetricAggregatorType() == MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
  }

  public void setCollecting(boolean collecting) {
    this.collecting = collecting;
  }

	public void addRegisteredName(ObjectName objectName)
	{
		registeredNames.add(objectName);
	}

	public boolean containsRegisteredName(ObjectName objectName)
	{
		return registeredNames.contains(objectName);
	}


  public Map<MetricSpec, Object> getMetricAttributes()
  {
    return metricAttributes;
  }

  /**
   * The given map is stored itself, not copied, so later clear and put calls change the caller's
   * map too, and a null map makes them throw.
   */
  public void setMetricAttributes(Map<MetricSpec, Object> metricAttributes)
  {
    this.metricAttributes = metricAttributes;
  }
	
	public void clearMetricAttributes()
  {
    metricAttributes.clear();
  }

  public void putMetricAttribute(MetricSpec spec)
  {
    // Putting a spec that is already present replaces its value with the same object and leaves
    // the size unchanged.
    metricAttributes.put(spec, lock);
  }
	
	public void addObserver(MetricObserver observer)
  {
    observers.add(observer);
  }

  public List<MetricObserver> getObservers()
  {
    // Returns the live list, so callers see and can change the observers directly.
    return observers;
  }

  public void clearObservers()
  {
    observers.clear();
  }

  public JMXAttributeDefinition getAttributeDefinition()
  {
    return attributeDefinition;
  }

  public JmxMetricDefinition(JMXAttributeDefinition attributeDefinition)
  {
    this.attributeDefinition = attributeDefinition;
  }

  public int getInvocationCount()
  {
    return invocationCount;
  }

  public void incrementInvocationCount()
  {
    // Counts up from zero; nothing in this class resets it.
    invocationCount++;
  }

  public String getMbeanAttributeName()
  {
    return attributeDefinition.getMbeanAttributeName();
  }

  public String getMetricName()
  {
    return attributeDefinition.getMetricName();
  }

  /**
   * Returns null when the definition has no field name.
   */
  public String getFieldName()
  {
    if (StringUtils.isEmpty(attributeDefinition.getFieldName()))
    {
      return null;
    }
    return attributeDefinition.getFieldName();
  }

  /**
   * Defaults to AVERAGE when the definition sets none.
   */
  public MetricAggregatorType getMetricAggregatorType()
  {
    // e.g. an empty aggregator string yields AVERAGE without calling parseEnum; only a non-empty
    // string is parsed.
    if (StringUtils.isEmpty(attributeDefinition.getMetricAggregatorType()))
    {
      return MetricAggregatorType.AVERAGE;
    }
    return ConfigKeys.parseEnum(MetricAggregatorType.class, attributeDefinition.getMetricAggregatorType());
  }

  /**
   * Defaults to AVERAGE when the definition sets none.
   */
  public MetricTimeRollupType getMetricTimeRollupType()
  {
    if (StringUtils.isEmpty(attributeDefinition.getMetricTimeRollupType()))
    {
      return MetricTimeRollupType.AVERAGE;
    }
    return ConfigKeys.parseEnum(MetricTimeRollupType.class, attributeDefinition.getMetricTimeRollupType());
  }

  /**
   * Defaults to INDIVIDUAL when the definition sets none.
   */
  public MetricClusterRollupType getMetricClusterRollupType()
  {
    if (StringUtils.isEmpty(attributeDefinition.getMetricClusterRollupType()))
    {
      return MetricClusterRollupType.INDIVIDUAL;
    }
    return ConfigKeys.parseEnum(MetricClusterRollupType.class, attributeDefinition.getMetricClusterRollupType());
  }

  /**
   * Defaults to REGULAR_COUNTER when the definition sets none or sets the special value.
   */
  public MetricHoleHandlingType getMetricHoleHandlingType()
  {
    if (StringUtils.isEmpty(attributeDefinition.getMetricHoleHandlingType()))
    {
      return MetricHoleHandlingType.REGULAR_COUNTER;
    }

    String holeHandlingType = attributeDefinition.getMetricHoleHandlingType();

    // The check ignores case and runs before parsing, so this value maps to REGULAR_COUNTER even
    // if it is not the name of an enum constant.
    if (strings[0].equalsIgnoreCase(holeHandlingType))
    {
      return MetricHoleHandlingType.REGULAR_COUNTER;
    }
    return ConfigKeys.parseEnum(MetricHoleHandlingType.class, holeHandlingType);
  }

  public boolean isCached() {
    return cached;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Labels come from the static table, entry 2 before the attribute name and entry 1 before the
    // field name.
    sb.append(strings[2]).append(getMbeanAttributeName());
    sb.append(strings[1]).append(getFieldName());
    if (attributeDefinition != null)
    {
      sb.append(attributeDefinition.toString());
    }
    return sb.toString();
  }

  // Decodes the hole handling value and the strings used by toString.
  static {
    // Each entry is built by XORing every character with a key that cycles through five values by
    // position, then interned; entry 0 feeds the hole handling check and entries 1 and 2 feed
    // toString.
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
        key = 38;
        break;

      case 0:
        key = 76;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 74;
        break;

      case 3:
        key = 119;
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
        key = 38;
        break;

      case 0:
        key = 76;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 74;
        break;

      case 3:
        key = 119;
        break;
      }
      chars1[k] = (char)(c1 ^ key);
    }

    s1 = (new String(chars1)).intern();
    String s2;
    char chars2[] = "".toCharArray();
    j = chars2.length;
    for(int l = 0; j > l; l++)
    {
      char c2 = chars2[l];
      int key;
      switch(l % 5)
      {
      default:
        key = 38;
        break;

      case 0:
        key = 76;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 74;
        break;

      case 3:
        key = 119;
        break;
      }
      chars2[l] = (char)(c2 ^ key);
    }

    s2 = (new String(chars2)).intern();
    strings = (new String[] {
            s, s1, s2
    });
  }

  /**
   * Filled in by the static block before any instance method can read it.
   */
  private static final String strings[];

}
