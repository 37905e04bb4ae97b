/*
 * Builds an agent's metric pipeline when constructed, then offers shortcuts for recording values.
 * The constructor reads the configuration channel from the config manager and builds three pieces
 * from it: a ControllerMetricReporter aimed at the controller host and port, an
 * AggregationMetricHandler that is added as a listener on the channel, and a MetricAggregator that
 * uploads through the reporter's metric uploader. The aggregator is also registered under two keys
 * in ConfigRegistry. After that, callers start and stop uploads through the controller client.
 * They record values either with createMetric or through reportAverage, reportSum and
 * reportObservation, which all route into recordMetric.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigService;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import org.apache.log4j.Logger;

/**
 * Both aggregator and controllerClient are assigned only in the constructor, and every other
 * method reads them without null checks.
 */
public class MetricsService implements IConfigService  {

    /**
     * Used by the constructor as the fallback for the configured timeout lookup; the resulting
     * value is handed to the AggregationMetricHandler.
     */
    public static final int defaultTimeout = 5000;

    private static Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    protected MetricAggregator aggregator;
    protected ControllerMetricReporter controllerClient;
    /**
     * These settings are passed unchanged to MetricAggregator: a 60000 interval, 60 samples and 3
     * retries. They have no setters, and field initializers give them their values before the
     * constructor body reads them.
     */
    private int reportIntervalMillis = 60000;
    private int maxSamples = 60;
    private int maxRetries = 3;
    protected IConfigurationChannel configChannel;

    /**
     * Indices 0 to 3 form the debug and warning messages in recordMetric, 4 and 5 are the
     * ConfigRegistry handler keys, and 6 is the timeout property name. The logger is declared
     * above, so it is initialized before these.
     */
    private static final String[] messages = new String[]{decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};

    /**
     * Turns the string into a char array. Only for a one-character input does it XOR that
     * character with 54 before decodeString makes its own pass; longer inputs come back unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 54);
        }
        return chars;
    }

    // Reverses the XOR encoding of the message strings.
    private static String decodeString(char[] chars) {
        // The key depends on position modulo 5: positions 0 to 3 use 9, 67, 80 and 78, and
        // position 4 keeps the default 54. For example, index 7 gives 7 % 5 = 2, so key 80. The
        // array passed in is modified in place.
        for (int i = 0; i < chars.length; i++) {
            int key = 54;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Order matters. configChannel must be read first because the reporter, the handler
     * registration and the aggregator all take values from it. controllerClient must exist before
     * the aggregator, because its uploader is passed in and the client is then attached with
     * setControllerReporter.
     */
    public MetricsService(IConfigManager cm, CommonServices commonServices) {
        int flagCounter = AgentFlags.counter;
        configChannel = cm.getIConfigChannel();
        ConfigLogListener agentLogger = new ConfigLogListener(logger);
        int timeout = ConfigProperties.getInt(messages[6], defaultTimeout);
        controllerClient =
            new ControllerMetricReporter(
                    configChannel,
                    agentLogger, 
                    configChannel.getControllerPort(),
                    configChannel.getControllerHost(),
                commonServices);

        AggregationMetricHandler aggregationMetricHandler =
                new AggregationMetricHandler(agentLogger, commonServices, timeout);
        // The same handler object is both a channel event listener and the aggregator's metric
        // handler, so both paths reach one instance.
        configChannel.addEventListener(aggregationMetricHandler);
        aggregator =
            new MetricAggregator(
                    maxSamples,
                    maxRetries,
                    reportIntervalMillis,
                    agentLogger,
                    configChannel.getSkewHandler(),
                    controllerClient.getMetricUploader(),
                aggregationMetricHandler,
                    false);
        aggregator.setControllerReporter(controllerClient);
        
        // One aggregator is registered under two different keys, so configuration for either key
        // reaches it. ConfigRegistry is a shared singleton, so constructing a second
        // MetricsService registers again under the same keys.
        ConfigRegistry.getInstance().registerHandler(messages[4], aggregator);
        ConfigRegistry.getInstance().registerHandler(messages[5], aggregator);
        if (flagCounter != 0) {
            AgentFlags.state = AgentFlags.state == 0 ? 1 : 0;
        }
    }

    /**
     * Every metric lookup in this class goes through the collector returned here.
     */
    public MetricCollector getReporter() {
        return aggregator.getReporter();
    }

    /**
     * Starting and stopping affect only the controller client; the aggregator and its
     * registrations remain in place.
     */
    public void startReporting() {
        controllerClient.start();
    }

    public void stopReporting() {
        controllerClient.stop();
    }

    /**
     * Unlike recordMetric, the caller picks the hole handling type, and registration, validation
     * and limit exceptions reach the caller instead of being logged.
     */
    public AggregatedMetric createMetric(
            String name,
            MetricAggregatorType aggregatorType,
            MetricTimeRollupType timeRollupType,
            MetricClusterRollupType clusterRollupType,
            MetricHoleHandlingType holeHandlingType)
            throws MetricRegistrationException, InvalidMetricSpecException, MetricLimitReachedException {

        MetricSpec spec =
            new MetricSpec(
                    name,
                    aggregatorType,
                    timeRollupType,
                    clusterRollupType,
                    holeHandlingType);

        return aggregator.getReporter().getMetric(spec);
    }

    public MetricAggregator getAggregator() {
        return aggregator;
    }

    /**
     * Averages per sample and over time, kept per node (INDIVIDUAL) in the cluster rollup.
     */
    public void reportAverage(String metricName, long metricValue) {
        recordMetric(metricName, metricValue, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL);
    }

    /**
     * Sums both over time and across the cluster.
     */
    public void reportSum(String metricName, long metricValue) {
        recordMetric(metricName, metricValue, MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE);
    }

    /**
     * Keeps the current observation over time and combines it collectively across the cluster.
     */
    public void reportObservation(String metricName, long metricValue) {
        recordMetric(metricName, metricValue, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE);
    }
    /**
     * Builds a spec with REGULAR_COUNTER hole handling, fetches the matching metric from the
     * collector and adds the value. An invalid spec or a reached metric limit is logged as a
     * warning naming the metric, and the value is dropped. Other unchecked exceptions are not
     * caught here.
     */
    public void recordMetric(String metricName, long metricValue, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType) {
        try {
            MetricSpec spec = new MetricSpec(metricName, aggregatorType, timeRollupType, clusterRollupType, MetricHoleHandlingType.REGULAR_COUNTER);
            MetricCollector r = getReporter();
            AggregatedMetric m = r.getMetric(spec);
            // The level check avoids building the concatenated message when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(messages[1]+metricName+messages[0]+metricValue+"");
            }
            m.addValue(metricValue);
        } catch (InvalidMetricSpecException e){
            logger.warn(messages[2]+metricName+"",e);
        } catch (MetricLimitReachedException e){
             logger.warn(messages[3]+metricName+"",e);
        }

    }

}
