/*
 * Implements MetricSink as a sink that stays disabled: isEnabled returns false, and the
 * constructor, initialize and publish each just write one debug log line. publish ignores the
 * metrics and aggregator it is given and throws nothing.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.Aggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import org.apache.log4j.Logger;

import java.util.List;

public class KernelMetricSink implements MetricSink
{
    /**
     * Safe to index here because the static block filling strings runs at class initialization,
     * before any instance field initializer.
     */
    Logger log = Logger.getLogger(strings[3]);
    private static final String[] strings;

    public KernelMetricSink()
    {
        log.debug(strings[2]);
    }

    public void initialize(MetricsData metricsData)
    {
        log.debug(strings[0]);
    }

    public void publish(List<AggregatedMetric> metrics, Aggregator aggregation) throws MetricException
    {
        log.debug(strings[1]);
    }

    public boolean isEnabled()
    {
        // Hard-coded; no state or configuration can make this sink report itself enabled.
        return false;
    }

    static
    {
        // Four texts are built the same way: each character is XORed with xorKey of its index,
        // then the string is interned and stored at the matching index.
        String decoded[] = new String[4];
        char ac[] = "".toCharArray();
        for(int j = 0; j < ac.length; j++)
        {
            ac[j] = (char)(ac[j] ^ xorKey(j));
        }
        decoded[0] = (new String(ac)).intern();

        char ac1[] = "".toCharArray();
        for(int l = 0; l < ac1.length; l++)
        {
            ac1[l] = (char)(ac1[l] ^ xorKey(l));
        }
        decoded[1] = (new String(ac1)).intern();

        char ac2[] = "".toCharArray();
        for(int l = 0; l < ac2.length; l++)
        {
            ac2[l] = (char)(ac2[l] ^ xorKey(l));
        }
        decoded[2] = (new String(ac2)).intern();

        char ac3[] = "".toCharArray();
        for(int l = 0; l < ac3.length; l++)
        {
            ac3[l] = (char)(ac3[l] ^ xorKey(l));
        }
        decoded[3] = (new String(ac3)).intern();

        strings = decoded;
    }

    // key cycles over five values by character position
    private static int xorKey(int position)
    {
        // For example, position 6 gives 6 % 5 = 1, so key 32.
        switch (position % 5)
        {
            case 0:
                return 75;
            case 1:
                return 32;
            case 2:
                return 39;
            case 3:
                return 79;
            default:
                return 111;
        }
    }
}
