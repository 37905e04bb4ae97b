/*
 * Identifies one performance metric by counter type, component and an optional explicit metric
 * name, and builds the collector's MetricSpec for it on demand. getMetric builds a property node
 * (the root, a fixed path segment and the component as a property), picks the metric name, and
 * asks MetricFactory for the spec. It caches the spec on the key. equals and hashCode let the key
 * be used in hash-based lookups, with the hash taken from the counter type only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

public class PerformanceMetricKey
{
	private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));

	private final InfoPointPerformanceCounterType counterType;
	private final String component;
	/**
	 * Stays null for keys built with the two-argument constructor; getMetric then falls back to
	 * the registry name for the counter type.
	 */
	private String metricName;
	/**
	 * Filled on the first getMetric call and returned unchanged afterwards.
	 */
	private MetricSpec metric;

	private static final String[] messages = { decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };

	public PerformanceMetricKey(InfoPointPerformanceCounterType counterType, String component)
	{
		this.counterType = counterType;
		this.component = component;
	}

	/**
	 * name becomes the metric name in place of the registry default; component is still used as a
	 * property of the node.
	 */
	public PerformanceMetricKey(InfoPointPerformanceCounterType counterType, String name, String component)
	{
		this.counterType = counterType;
		this.component = component;
		this.metricName = name;
	}

	public InfoPointPerformanceCounterType getCounterType()
	{
		return this.counterType;
	}

	protected MetricNode buildProperties()
	{
		MetricNode props = new MetricNode(MetricConstants.ROOT);
		props.addPath(messages[1]);
		props.addProperty(messages[2], this.component);
		return props;
	}

	/**
	 * Later calls reuse the cached spec, so the node and name are computed once per key.
	 */
	public MetricSpec getMetric()
	{
		if (this.metric == null)
		{
			MetricNode node = buildProperties();
			MetricDefinition def;
			// With no explicit name, the definition is named by CounterNameRegistry.nameOf, which
			// throws if the counter type has no registry entry.
			if (this.metricName == null)
			{
				def = new MetricDefinition(node, CounterNameRegistry.nameOf(this.counterType));

				if (AgentFlags.mode != 0 && this.metricName != null)
				{
					def = new MetricDefinition(node, this.metricName);
				}
			}
			else
			{
				def = new MetricDefinition(node, this.metricName);
			}

			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace(messages[3] + def + "");
			}

			// Only the definition's path and the counter type reach the factory; the definition
			// itself is otherwise used just for trace output.
			this.metric = MetricFactory.create(def.getPath(), this.counterType);
		}

		return this.metric;
	}

	@Override
	public int hashCode()
	{
		// A null counter type hashes to the constant 17 rather than being passed on to ConfigKeys.
		if (this.counterType == null)
		{
			return 17;
		}

		// The hash depends only on the counter type, so keys that differ only in component or name
		// share a hash and are told apart by equals.
		return ConfigKeys.hashOf(this.counterType);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PerformanceMetricKey))
		{
			return false;
		}

		PerformanceMetricKey key = (PerformanceMetricKey) obj;

		if (this.counterType != key.getCounterType())
		{
			return false;
		}
		if (this.component != key.component)
		{
			return false;
		}

		// These three checks treat two null names as equal and compare non-null names with
		// String.equals, so "a" and a separately built "a" match.
		if (this.metricName == null && key.metricName != null)
		{
			return false;
		}

		if (this.metricName != null && key.metricName == null)
		{
			return false;
		}

		if (this.metricName != null && !this.metricName.equals(key.metricName))
		{
			return false;
		}

		return true;
	}

	public String getComponent()
	{
		return this.component;
	}

	@Override
	public String toString()
	{
		return messages[0] + ConfigKeys.keyFor(this.counterType, this.counterType) + "";
	}

	// Single-character constants get an extra mask on their first character
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		// Arrays of any other length, including empty ones, are returned unchanged; the array
		// comes fresh from toCharArray, so decode may overwrite it in place.
		if (chars.length == 1)
		{
			chars[0] ^= 0x68;
		}
		return chars;
	}

	// Removes the rotating XOR mask from an encoded string constant
	private static String decode(char[] chars)
	{
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			// Same cycling scheme as elsewhere, with its own five keys; for example, index 9 gives
			// 9 % 5 = 4, which takes the default key 104.
			switch (i % 5)
			{
				case 0:
					key = 7;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
