package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricDefinition;
import org.apache.log4j.Logger;

/**
 * A <code>ExitPointMetric2</code> represents a specified metric to be collected, and defines how it can be
 * identified and collected.
 */
public class ExitPointMetric2 extends CounterMetric {
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Name of the operation reported for the exit point
     */
    private final String operationName;

    /**
     * The type of the exit point
     */
    private final TransactionExitPointType exitPointType;

    /**
     * Optional instances within a single point type
     */
    private final String exitPointName;

    private static final String[] strings = {decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};


    /**
     * Create a new <code>ExitPointMetric2</code>.
     */
    public ExitPointMetric2(long timestamp, String name,
                            BTPerformanceCounterType counterType, String operationName, TransactionExitPointType exitPointType,
                            String exitPointName) {
        super(timestamp, name, counterType);
        this.exitPointType = exitPointType;
        this.exitPointName = exitPointName;
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        if (null != name)
            sb
                    .append(name);
        return sb.toString();
    }

    @Override
    public MetricSpec toMetric() {
        // build the metric node hierarchy
        MetricNode metricNode = buildEvent();

        final String nameToAdd;
        if (registry.isTrackedByName(exitPointType, exitPointName)) {
            if (!AgentFlags.branchFlag) {
                nameToAdd = exitPointName;
            } else {
                nameToAdd = ConfigKeys.keyFor(exitPointType, exitPointType);
            }
        } else {
            nameToAdd = ConfigKeys.keyFor(exitPointType, exitPointType);
        }

        metricNode.addProperty(strings[4], nameToAdd);
        metricNode.addProperty(strings[3], operationName);

        // create a new full metric
        MetricDefinition metric = new MetricDefinition(metricNode, MetricKeys.nameOf(counterType));

        if (logger.isDebugEnabled()) {
            logger.debug(strings[5]+exitPointType+strings[2]+metric+"");
        }

        return MetricFactory.create(metric.getPath(), counterType);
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
        if (operationName != null) {
            hashCode = 37 * hashCode + operationName.hashCode();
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
        if (!(o instanceof ExitPointMetric2)) {
            return false;
        }
        ExitPointMetric2 metric = (ExitPointMetric2) o;
        // Match parent objects
        if (!super.equals(metric)) {
            return false;
        }
        // Match this object's fields
        if (!operationName.equals(metric.getOperationName()))
            return false;
        if (exitPointType != metric.exitPointType)
            return false;
        // Match this object's fields
        if (!StringUtils.areEqual(exitPointName, metric.exitPointName))
            return false;
        return true;
    }

    /**
     * Allows object to be displayed as a string.
     *
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        return super.toString() + strings[0]+ getOperationName()+ strings[1]+ getDetails()+ "";
    }

	private static  String decode(char[] arr) {
		for (int i = 0, mask, n = arr.length; i < n; i++)
	    {
	      switch (i % 5)
	      {
	        case 0: mask = 114;
	        	break;
	        case 1: mask = 14;
	        	break;
	        case 2: mask = 45;
	        	break;
	        case 3: mask = 9;
	        	break;
	        default: mask = 1;
	        	break;
	      }
	      arr[i] = ((char)(arr[i] ^ mask));
	    }
	    return new String(arr).intern();
	}

	private static  char[] prepare(String str) {
		char[] arr = str.toCharArray();
	    if (arr.length == 1) {
	      arr[0] = ((char)(arr[0] ^ 0x1));
	    }
	    return arr;
	}
}
