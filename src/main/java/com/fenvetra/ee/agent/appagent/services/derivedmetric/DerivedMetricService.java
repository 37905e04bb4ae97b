/*
 * Reads derived metric definitions from the agent's XML configuration and keeps the metric
 * collector's registrations in step with them. The service subscribes to XML config changes under
 * its own name, and configure stores the initial config element. allServicesStarted fetches the
 * metric collector and applies the element, and each later change event replaces the element and
 * applies it again. Applying first unregisters the metrics from the previous application, then
 * parses the element into definitions and registers a DerivedMetricAggregator for each. The config
 * element and the list of registered definitions are the state shared between these calls.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DerivedMetricService
  implements AgentService, ConfigChangeListener {
  private static final Logger LOGGER;
  private ServiceContext serviceContext;
  /**
   * Definitions currently registered with the collector; applyConfiguration sets it to null before
   * parsing, and it stays null if the element is not an Element or parsing throws.
   */
  private List<DerivedMetricDefinition> metrics = new ArrayList();
  private MetricCollector metricRegistry;
  /**
   * Kept as Object so any config payload can be stored; applyConfiguration acts on it only when it
   * is a DOM Element.
   */
  private Object configElement;
  /**
   * Messages by index: 0 config-change failure, 1 prefix before each registered definition, 2 the
   * configuration-not-applied error, 3 a metric element without a child element, 4 the metric tag
   * name, 5 startup failure, 6 the service name.
   */
  private static final String[] STRINGS = {
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare(""))
  };

  static
  {
    LOGGER = Logger.getLogger(decode(prepare("")));
  }

  public String getName() {
    return STRINGS[6];
  }

  public void setServiceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(
      getName(), this);
  }

  public void configure(ConfigData config) throws AgentInitException
  {
    // Only stores the element; registration waits for allServicesStarted because the metric
    // collector is not fetched before then.
    this.configElement = config.getServiceConfig().getConfigElement();
  }

  public void start() throws StartException
  {
  }

  public void elementReceived(ConfigChangeEvent event)
  {
    try
    {
      // Stored before applying, so if the collector is not yet available this element is still the
      // one applied later by allServicesStarted.
      this.configElement = event.getConfigElement();
      applyConfiguration();
    } catch (Exception e) {
      LOGGER.error(STRINGS[0], e);
    }
  }

  /**
   * Scans only the direct children of the config element, in document order; each child element
   * with the expected tag yields one definition, and text or comment nodes are skipped. An
   * exception from createMetricDefinition ends the scan and propagates to the caller.
   */
  public List<DerivedMetricDefinition> parseMetricDefinitions(Element configElement)
  {
    boolean stopLoops = AgentFlags.stopDerivedMetricLoops;
    NodeList nodes = configElement.getChildNodes();

    List defs = new ArrayList();
    for (int j = 0; j < nodes.getLength(); j++) {
      Node node = nodes.item(j);
      if ((node instanceof Element) &&
        (((Element)node).getTagName().equals(STRINGS[4]))) {
        defs.add(createMetricDefinition((Element)node));
      }
      if (stopLoops) {
        break;
      }
    }

    return defs;
  }

  /**
   * The first child element of a metric element supplies the tag name and child nodes of the
   * definition, together with the current metric collector and the metric element itself. A metric
   * element with no child element raises a RuntimeException.
   */
  public DerivedMetricDefinition createMetricDefinition(Element metricElement)
  {
    boolean stopLoops = AgentFlags.stopDerivedMetricLoops;
    NodeList expressions = metricElement.getChildNodes();
    for (int j = 0; j < expressions.getLength(); j++) {
      Node express = expressions.item(j);
      // the first child element holds the metric expression
      if (express instanceof Element) {
        DerivedMetricDefinition def = new DerivedMetricDefinition(
          ((Element)express)
          .getTagName(),
          express
          .getChildNodes(),
          this.metricRegistry, metricElement);

        return def;
      }
      if (stopLoops) {
        break;
      }
    }
    throw new RuntimeException(STRINGS[3]);
  }

  public void allServicesStarted()
  {
    try {
      // The collector must be set before applyConfiguration runs, because while it is null that
      // method logs an error and registers nothing.
      this.metricRegistry = this.serviceContext.getKernel().getLifeCycleManager()
        .getMetricGenerationService().getMetricCollector();
      applyConfiguration();
    }
    catch (Exception e) {
      LOGGER.error(STRINGS[5], e);
    }
  }

  private void applyConfiguration()
  {
    boolean stopLoops = AgentFlags.stopDerivedMetricLoops;
    if (this.metricRegistry != null) {
      // drop the metrics registered from the previous configuration
      if (this.metrics != null) {
        Iterator it = this.metrics.iterator();
        while (it.hasNext()) {
          DerivedMetricDefinition def = (DerivedMetricDefinition)it
            .next();
          this.metricRegistry.unregisterMetric(def.getMetricName());
          if (stopLoops) {
            break;
          }
        }
        this.metrics = null;
      }
      if (!(this.configElement instanceof Element)) {
        // Returning here leaves metrics null, so the next apply has nothing to unregister.
        return;
      }
      this.metrics = parseMetricDefinitions((Element)this.configElement);
      Iterator it = this.metrics.iterator();
      while (it.hasNext()) {
        DerivedMetricDefinition def = (DerivedMetricDefinition)it
          .next();
        // A fresh aggregator is built on every apply; it refers back to this service only for its
        // logger.
        this.metricRegistry.registerMetric(def.getMetricName(), new DerivedMetricAggregator(
          this, def));

        LOGGER.info(STRINGS[1] + def);
        if (stopLoops) {
          break;
        }
      }
      if (!stopLoops) {
        return;
      }
    }
    LOGGER.error(STRINGS[2]);
  }

  public void stop() throws StopException
  {
  }

  public void hotDisable() {
  }

  public void hotEnable() {
  }

  static Logger getLogger() {
    // Lets DerivedMetricAggregator log computation failures through this service's logger.
    return LOGGER;
  }

  // Prepares an encoded string constant for decoding.
  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x3e;
    }
    return chars;
  }

  // Decodes a string constant with a five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 119; break;
      case 1:
        key = 7; break;
      case 2:
        key = 82; break;
      case 3:
        key = 105; break;
      default:
        key = 62;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
