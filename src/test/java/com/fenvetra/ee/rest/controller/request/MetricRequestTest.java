/*
 * Checks that a MetricRequest holding one metric registration and a timestamp, once written with
 * toXml, parses back into an equal request.
 */
package com.fenvetra.ee.rest.controller.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.LoggerAdapter;

import java.util.Collections;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class MetricRequestTest {

    @Test
    void metricRegistrationReadsBackEqualFromItsXml() throws Exception {
        LoggerAdapter logger = new LoggerAdapter(Logger.getAnonymousLogger());
        RawMetricIdentifier metric = new RawMetricIdentifier();
        metric.setName("Custom Metrics|Orders|Placed");
        metric.setTimeRollupType(MetricTimeRollupType.AVERAGE);
        metric.setClusterRollupType(MetricClusterRollupType.INDIVIDUAL);
        // Built with only a logger, because it is serialized here and never sent.
        MetricRequest sent = new MetricRequest(logger);
        sent.storeMetrics(Collections.singletonList(metric), AgentType.APP_AGENT);
        // The timestamp goes in as a String and comes out of getTimestamp as a long.
        sent.setTimestamp("1700000000000");
        sent.setFormatted(true);
        MetricRequest read = new MetricRequest(sent.toXml(), logger);

        // Equal toString output stands in for comparing every field of both requests.
        assertEquals(sent.toString(), read.toString());
        assertEquals(1700000000000L, read.getTimestamp());
    }
}
