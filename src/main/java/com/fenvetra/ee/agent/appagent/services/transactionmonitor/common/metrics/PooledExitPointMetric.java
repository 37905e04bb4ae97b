package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricConstants;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * A <code>PooledExitPointMetric</code> is a pooled version of the <code>ExitPointMetric</code> class.
 */
public final class PooledExitPointMetric extends ExitPointMetric {
    private static final Logger logger24 = Logger.getLogger(decode(prepare("")));

    /**
     * Base of the counter name
     */
    private String suffix = null;

    /**
     * Whether the counter type name is appended to the counter name
     */
    private boolean includeDetail;

    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

    /**
     * Create a new <code>PooledExitPointMetric</code>.
     */
    public PooledExitPointMetric(long timestamp, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType,
                                 String valueName, boolean isExceptionMetric, String suffix, boolean includeDetail) {
        super(timestamp, null, counterType, exitPointType, exitPointType.toString(), valueName, isExceptionMetric);
        this.suffix = suffix;
        this.includeDetail = includeDetail;
    }

    public PooledExitPointMetric(long timestamp, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String exitPointName,
                                 String suffix, boolean includeDetail, String valueName, boolean isExceptionMetric) {
        super(timestamp, null, counterType, exitPointType, exitPointName, valueName, isExceptionMetric);
        this.suffix = suffix;
        this.includeDetail = includeDetail;
    }

    @Override
    public final MetricSpec toMetric() {
        // build the metric node hierarchy
        MetricNode metricNode = buildExitPointTags();

        // determine the counter name
        StringBuilder fullCounterName = new StringBuilder(suffix);
        if (includeDetail) {
            fullCounterName.append(" ");
            fullCounterName.append(MetricKeys.nameOf(counterType));
        }

        // create a new full metric
        MetricDefinition metric = new MetricDefinition(metricNode, fullCounterName.toString());

        if (logger24.isTraceEnabled()) {
            logger24.trace(strings[0]+metric+"");
        }

        return MetricFactory.create(metric.getPath(), counterType);
    }

    @Override
    public MetricSpec[] getFields() {
        // build the metric node hierarchy
        MetricNode metricNode = new MetricNode(MetricConstants.ROOT);

        // determine the counter name
        StringBuilder fullCounterName = new StringBuilder(suffix);
        if (includeDetail) {
            fullCounterName.append(" ");
            fullCounterName.append(MetricKeys.nameOf(counterType));
        }

        // Add the name metric
        if (verbose) {
            metricNode.append(strings[4] + valueName);
            if (AgentFlags.branchFlag) {
                metricNode.append(strings[3] + valueName);
            }
        }  else {
            metricNode.append(strings[3]+ valueName);
        }

        // Generate the metric specification
        MetricSpec metric = MetricFactory.create(metricNode.getPath() + fullCounterName.toString(), counterType);

        // Return the specification
        return new MetricSpec[] {metric};
    }

    /**
     * Generates the hashCode for this object.
     *
     * @return An int which should be unique for unequal objects. Equal objects should have the same hashCode.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 37 * hashCode + super.hashCode();
        if (suffix != null) {
            hashCode = 37 * hashCode + suffix.hashCode();
        }
        return hashCode;
    }

    /**
     * Determines whether or not this object is equal to another object.
     *
     * @param o - The object to test for equality.
     * @return True if the object is equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Handle basic cases first
        if (!(o instanceof PooledExitPointMetric)) {
            return false;
        }
        PooledExitPointMetric metric = (PooledExitPointMetric) o;
        // Match parent objects
        if (!super.equals(metric)) {
            return false;
        }

        // Match this object's fields
        return StringUtils.areEqual(suffix, metric.suffix);
    }

    /**
     * Allows object to be displayed as a string.
     *
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        return super.toString() + strings[1]+ value +strings[2]+ getValueName()+ "";
    }

    public static PooledExitPointMetric create(long timestamp, String category, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String exitPointName,
                                               String suffix, boolean includeDetail, String valueName, boolean isExceptionMetric) {
        PooledExitPointMetric metric = pool.get();
        if (metric == null)
            return new PooledExitPointMetric(timestamp, counterType, exitPointType, exitPointName, suffix, includeDetail, valueName, isExceptionMetric);
        else
            return reinitialize(metric, timestamp, category, counterType, exitPointType, exitPointName, suffix, includeDetail, valueName, isExceptionMetric);

    }


    private static PooledExitPointMetric reinitialize(PooledExitPointMetric metric, long timestamp, String category, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType,
                                                      String exitPointName, String suffix, boolean includeDetail, String valueName, boolean isExceptionMetric) {
        pool.set(null);
        metric.value = timestamp;
        metric.name = category;
        metric.counterType = counterType;
        metric.exitPointType = exitPointType;
        metric.valueName = exitPointName;
        metric.suffix = suffix;
        metric.includeDetail = includeDetail;
        metric.subName = valueName;
        metric.verbose = isExceptionMetric;
        return metric;
    }

    /**
     * Return this object to the pool for reuse.
     */
    @Override
    public void release() {

        if (pooled) {
            // If an object is already available in the pool, drop this object
            // on the floor and let the garbage collector pick it up.  Otherwise
            // return it to the pool for reuse.
            if (pool.get() == null) {
                clearFields();
                pool.set(this);
            }
        }
    }

    /**
     * Clears all fields associated with this object.
     */
    @Override
    protected void clearFields() {
        super.clearFields();
        suffix = null;
        includeDetail = false;
    }

    static final ThreadLocalHolder<PooledExitPointMetric> pool = new ThreadLocalHolder<PooledExitPointMetric>();

	private static  String decode(char[] arr) {
		for (int i = 0, mask, n = arr.length; i < n; i++)
	    {
	      switch (i % 5)
	      {
	        case 0: mask = 48;
	        	break;
	        case 1: mask = 10;
	        	break;
	        case 2: mask = 45;
	        	break;
	        case 3: mask = 104;
	        	break;
	        default: mask = 107;
	        	break;
	      }
	      arr[i] = ((char)(arr[i] ^ mask));
	    }
	    return new String(arr).intern();
	}

	private static  char[] prepare(String str) {
		char[] arr = str.toCharArray();
	    if (arr.length == 1) {
	      arr[0] = ((char)(arr[0] ^ 0x6b));
	    }
	    return arr;
	}
}
