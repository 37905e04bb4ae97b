/*
 * Describes one exit-call metric as a key that can be used in hash maps, and builds that metric's
 * definition on request. The constructor fixes the identifying fields and computes their hash
 * once, so hashCode and equals stay cheap and agree with each other. createMetric calls
 * buildMetricSpec, which assembles a MetricNode path and properties, then hands the node and
 * counter type to MetricFactory. The enabled flag is the only mutable state, and it is not part of
 * the key's identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.MetricProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class ExitCallMetricKey implements MetricProvider {

    private static final Logger logger;
    private final String metricName;
    private final TransactionExitPointType exitPointType;
    private final String displayName;
    protected final BTPerformanceCounterType counterType;
	protected boolean enabled = false;
    /**
     * Computed once in the constructor from final fields only, so it cannot go stale.
     */
    private final int hash;
    private final DiscoveryFilter resolver;

    /**
     * Uses the shared ExitPointPolicyFactory instance as the resolver; the five-argument
     * constructor lets another DiscoveryFilter be supplied.
     */
    ExitCallMetricKey(String metricName, TransactionExitPointType exitPointType, String displayName, BTPerformanceCounterType counterType) {
        this(metricName, exitPointType, displayName, counterType, ExitPointPolicyFactory.getInstance());
    }

    ExitCallMetricKey(String metricName, TransactionExitPointType exitPointType, String displayName, BTPerformanceCounterType counterType, DiscoveryFilter resolver) {
        this.metricName = metricName;
        this.exitPointType = exitPointType;
        this.counterType = counterType;
        this.displayName = displayName;
        // XOR-combines the hashes of all four identifying fields; metricName and displayName must
        // be non-null or this throws NullPointerException.
        this.hash = metricName.hashCode() ^ ConfigKeys.hashOf(exitPointType) ^ displayName.hashCode() ^ ConfigKeys.hashOf(counterType);
        this.resolver = resolver;
    }
	
	/**
	 * Do nothing for exit call metric key.
	 */
	public void reset() {
		// do nothing.
	}

	public BTPerformanceCounterType getCounterType() {
		return counterType;
	}

	/**
	 * Each call builds a fresh node under ROOT with two fixed path segments, then adds a name
	 * property and a parent property formatted from metricName.
	 */
	protected MetricNode buildMetricSpec() {
		MetricNode spec = new MetricNode(MetricConstants.ROOT);
		spec.append(encodedStrings[5]);
		spec.append(encodedStrings[3]);

		String name = displayName;
        // The display name is kept only when the resolver tracks this exit point by name and
        // ENABLED_FLAG is zero; every other case uses the key derived from exitPointType.
        if (resolver.isTrackedByName(exitPointType, displayName)) {
            name = (AgentFlags.ENABLED_FLAG != 0) ? ConfigKeys.keyFor(exitPointType, exitPointType) : displayName;
        } else {
            name = ConfigKeys.keyFor(exitPointType, exitPointType);
        }

		spec.addProperty(encodedStrings[1], name);
		String parentName = String.format(encodedStrings[2], encodedStrings[0],
                metricName);
		spec.addProperty(encodedStrings[4], parentName);
		return spec;
	}

	/**
	 * The definition is named by MetricKeys.nameOf(counterType), and the metric is created from
	 * the definition's node, not from a path string.
	 */
	public MetricSpec createMetric() {
		MetricNode spec = buildMetricSpec();
		MetricDefinition metricDefinition = new MetricDefinition(spec,
				MetricKeys.nameOf(counterType));
		return MetricFactory.create(metricDefinition.getNode(), counterType);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Checks the cached hash first as a cheap reject, then compares enums by identity and
		// strings by value; enabled is ignored, matching hashCode.
		boolean matches = this == obj;
		if (!matches && obj instanceof ExitCallMetricKey) {
			ExitCallMetricKey other = (ExitCallMetricKey) obj;
			matches = (hash == other.hash) && (exitPointType == other.exitPointType) &&
                    displayName.equals(other.displayName) &&
                    (counterType == other.counterType) &&
                    metricName.equals(other.metricName);
        }
		return matches;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A one-character input has its character XORed once here, before the positional pass.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 43;
		}
		return decode(chars);
	}

	/**
	 * Writes the results back into the passed array, since clone is the same array, XORing each
	 * character with a value chosen by its index modulo 5, then interns the result.
	 */
	private static String decode(char[] chars) {
		char[] clone = chars;
		int i = 0;
		for (int size = chars.length; i < size; i++) {
			clone[i] = (char) (chars[i] ^ ((i % 5 == 1) ? 24 : (i % 5 == 2) ? 93
					: (i % 5 == 3) ? 57 : (i % 5 == 4) ? 43 : 42));
		}
		String output = new java.lang.String(chars);
		return output.intern();
	}

	/**
	 * Filled during class initialization, before the static block below assigns the logger.
	 */
	private static final String[] encodedStrings = new String[] {

	decode(""),

	decode(""),

	decode(""),

	decode(""),

	decode(""),

	decode("")

	};

	static {
		logger = Logger.getLogger(decode(""));
	}
}
