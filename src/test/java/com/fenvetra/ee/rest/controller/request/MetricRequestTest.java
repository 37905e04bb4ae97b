package com.fenvetra.ee.rest.controller.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.LoggerAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricRequestTest {

    @TempDir
    Path dir;

    @Test
    void metricRegistrationReadsBackEqualFromItsXml() throws Exception {
        LoggerAdapter logger = new LoggerAdapter(Logger.getAnonymousLogger());
        RawMetricIdentifier metric = new RawMetricIdentifier();
        metric.setName("Custom Metrics|Orders|Placed");
        metric.setTimeRollupType(MetricTimeRollupType.AVERAGE);
        metric.setClusterRollupType(MetricClusterRollupType.INDIVIDUAL);
        MetricRequest sent = new MetricRequest(logger);
        sent.storeMetrics(Collections.singletonList(metric), AgentType.APP_AGENT);
        sent.setTimestamp("1700000000000");
        sent.setFormatted(true);
        Path xml = Files.write(dir.resolve("metrics.xml"), sent.toXml().getBytes(StandardCharsets.UTF_8));

        MetricRequest read = new MetricRequest(xml.toUri().toString(), logger);

        assertEquals(sent.toString(), read.toString());
        assertEquals(1700000000000L, read.getTimestamp());
    }
}
