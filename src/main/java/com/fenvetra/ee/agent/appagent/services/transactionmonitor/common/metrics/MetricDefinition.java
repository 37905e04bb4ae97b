package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

/**
 * A MetricDefinition is a blue print for a metric of one counter type but does
 * not include any aggregation implementation for metric values.
 * 
 */
public class MetricDefinition {

	private static final Logger logger = Logger.getLogger(decode(toChars("")));
	protected final BTPerformanceCounterType counterType;

	public MetricDefinition(BTPerformanceCounterType counterType) {
		this.counterType = counterType;
	}

	public BTPerformanceCounterType getCounterType()
	{
		return this.counterType;
	}
	
	/**
	 * Builds a MetricNode request with the common name prefilled.
	 * 
	 * @return the new request
	 */
	protected MetricNode newMetricRequest() {
		MetricNode node = new MetricNode(MetricConstants.ROOT);
		node.append(strings[1]);
		return node;
	}

	/**
	 * Builds the MetricSpec for this MetricDefinition.
	 * 
	 * @return the metric spec
	 */
	public MetricSpec buildMetric() {
		MetricNode request = newMetricRequest();
		com.fenvetra.proto.MetricDefinition metricDefinition = new com.fenvetra.proto.MetricDefinition(request, MetricKeys.nameOf(counterType));

		if (logger.isTraceEnabled()) {
			logger.trace(strings[2] + metricDefinition + ""); //$NON-NLS-1$
		}
		return MetricFactory.create(metricDefinition.getPath(), counterType);

	}

	/**
	 * Builds the MetricSpecs for the given id.
	 * 
	 * @param idForFolder
	 * @return the metric specs
	 */
	public MetricSpec[] buildMetricsForValue(long idForFolder) {

		MetricNode request = new MetricNode(MetricConstants.ROOT);
		request.append(strings[1]);
		request.addProperty(strings[0], String.valueOf(idForFolder));

		return new MetricSpec[] { MetricFactory.create(request.getPath() + MetricKeys.nameOf(counterType), counterType)};
	}
	
	

	@Override
	public int hashCode() {

		if(counterType == null) {
			return 17;
		}
		
		return ConfigKeys.hashOf(counterType);
	}

	@Override
	public boolean equals(Object anObj) {
		if (!(anObj instanceof MetricDefinition))
			return false;
		
		MetricDefinition key = (MetricDefinition) anObj;
		if(this.counterType != key.getCounterType()) {
			return false;
		}

		return true;
	}
	
	
	@Override
	public String toString() {
		return strings[3] + ConfigKeys.keyFor(counterType, counterType) + ""; //$NON-NLS-1$
	}

	private static final String[] strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3f;
		}
		return chars;
	}

	// Reverses the XOR encoding of the string constants.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 28;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 63;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
