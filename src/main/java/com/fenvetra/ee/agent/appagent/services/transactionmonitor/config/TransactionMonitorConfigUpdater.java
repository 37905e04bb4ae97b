/*
 * Applies configuration polled from the controller to the agent's transaction monitor, and reports
 * back which version of each configuration section it last applied. Before a poll,
 * applyRequestOptions copies the stored per-section timestamps into the outgoing
 * ConfigChangeEvent, or resets them when a full reset is requested. After the poll, updateRules
 * walks the reply section by section: XML rules, business transaction settings, service endpoints,
 * exit points, data gatherers, EUM hotspot XML and more. It hands each section to its handler or
 * registry and records that section's new timestamp. The entry point handler array is shared by
 * the XML, definition and match-config paths, and each path skips null slots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRequestTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfigurer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointTypes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.LogAnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.spi.LazyHolder;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as a listener on the configuration channel by start(), so the channel calls
 * applyRequestOptions before a request and updateRules with the reply.
 */
public class TransactionMonitorConfigUpdater implements ConfigListener {
  private static final Logger LOG;

  /**
   * Each timestamp holds the version of one configuration section last taken from the controller,
   * starting at -1; applyRequestOptions sends these back on the next request.
   */
  private long xmlTimestamp = -1L;
  private long btConfigTimestamp = -1L;
  private long btConfigsSecondaryTimestamp = -1L;
  private long dataGathererTimestamp = -1L;
  private long infoPointTimestamp = -1L;
  private long customExitPointTimestamp = -1L;

  private long asyncTransactionTimestamp = -1L;
  private long configObjectsTimestamp = -1L;
  private long serviceEndpointTimestamp = -1L;
  /**
   * Starts at -2 rather than -1; a full reset also sends -2 for this value through
   * applyTimestampIfNeeded.
   */
  private long serviceEndpointXmlVersion = -2L;
  private long collectionTimestamp = -1L;
  private long eumConfigObjectsTimestamp = -1L;
  private long bizConfigObjectsTimestamp = -1L;
  private long logAnalyticsTimestamp = -1L;

  /**
   * Indexed by ConfigKeys.indexOf(entry point type); slots may be null when this kernel has no
   * handler for that type, and every loop over it checks for that.
   */
  private final EntryPointHandler[] entryPointHandlers;
  private final InfoPointConfigurer configStore;
  private final ExitPointManager exitPointManager;
  /**
   * Created lazily around a fresh DataGathererHolder; updateRules feeds it data gatherer configs
   * and getDataGathererHolder exposes it.
   */
  private final LazyHolder<DataGathererHolder> dataGathererHolder;
  private final LazyHolder<StallConfiguration> stallConfigHolder;
  private final TransactionMonitorService3 transactionMonitor;
  private final InstrumentationContext agentSettings;

  /**
   * Text is looked up by position: entries serve as log message prefixes and as XML element and
   * attribute names in updateRules and applyEumXml, so reordering entries changes which name each
   * call site reads.
   */
  private static final String[] STRINGS = {decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars(""))};

  static {
    // The logger name goes through the same two-pass decoding as the STRINGS entries.
    LOG = Logger.getLogger(decode(toChars("")));
  }

  /**
   * Takes shared collaborators rather than building them; the exit point manager and info point
   * configurer receive later config updates directly.
   */
  public TransactionMonitorConfigUpdater(TransactionMonitorService3 transactionMonitor, InstrumentationContext agentSettings,
      EntryPointHandler[] entryPointHandlers, InfoPointConfigurer configStore, ExitPointManager exitPointManager) {
    // The flag value is read before the assignments and, when flowToggle is set, written back
    // inverted at the end, so constructing an updater changes global state seen by every later
    // method.
    boolean flag = AgentFlags.flowFlag;
    this.transactionMonitor = transactionMonitor;
    this.agentSettings = agentSettings;
    this.entryPointHandlers = entryPointHandlers;
    this.configStore = configStore;
    this.exitPointManager = exitPointManager;
    this.dataGathererHolder = (LazyHolder) new JavaLazyInit(new DataGathererHolder());
    // Built with no initial value; it is filled only when a reply carries a stall configuration in
    // its threshold config.
    this.stallConfigHolder = (LazyHolder) new JavaLazyInit();
    if (AgentFlags.flowToggle) {
      AgentFlags.flowFlag = !flag;
    }
  }

  /**
   * Reads the count through the agent singleton's kernel and config channel, so it reflects every
   * full config request that channel has made, not just those seen here.
   */
  private int getFullConfigRequestCount() {
    return JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getFullConfigRequestsCount();
  }

  /**
   * Sets the service endpoint XML version on the request only when a hotspot exit recorder exists
   * and either diagnostic mode is on or this is a full request and exactly one full request has
   * been made. For example, a full request with a count of 2 and diagnostics off leaves the
   * version unset.
   */
  private void applyTimestampIfNeeded(ConfigChangeEvent requestContext, long timestampToUse, boolean full) {
    // Because the && binds inside the parentheses, diagnostic mode alone is enough; the full flag
    // only matters together with the count of 1.
    if (TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getHotspotService().getExitRecorder() != null
        && (DiagnosticMode.isDiagnosticEnabled() || full && getFullConfigRequestCount() == 1)) {
      requestContext.setServiceEndpointXmlVersion(timestampToUse);

      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[14] + timestampToUse + STRINGS[12] + DiagnosticMode.isDiagnosticEnabled() + STRINGS[13] + full
            + STRINGS[11] + getFullConfigRequestCount());
      }
    }
  }

  /**
   * Prepares the outgoing request: on a reset, every listed timestamp is sent as -1 so the
   * controller treats this agent as having nothing; otherwise the stored timestamps are sent.
   */
  @Override
  public void applyRequestOptions(ConfigChangeEvent requestContext) {
    boolean isFullRequest = requestContext.isResetRequested();

    if (isFullRequest) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[7]);
      }

      // The async transaction, registered nodes and log analytics timestamps are not reset here.
      requestContext.setXmlTimestamp(-1L);
      requestContext.setBtConfigTimestamp(-1L);
      requestContext.setSecondaryBtConfigTimestamp(-1L);
      requestContext.setDataGathererTimestamp(-1L);
      requestContext.setInfoPointTimestamp(-1L);
      requestContext.setCustomExitPointTimestamp(-1L);
      requestContext.setConfigObjectsTimestamp(-1L);
      requestContext.setServiceEndpointTimestamp(-1L);
      requestContext.setEumConfigObjectsTimestamp(-1L);
      requestContext.setBizConfigObjectsTimestamp(-1L);

      // A reset sends -2 for the endpoint XML version, matching the field's initial value, subject
      // to the conditions in applyTimestampIfNeeded.
      long serviceEndpointTimestampToSet = -2L;
      applyTimestampIfNeeded(requestContext, serviceEndpointTimestampToSet, isFullRequest);
      // Unless the global flow flag is set, a reset ends here; otherwise the stored timestamps
      // below overwrite the -1 values just set.
      if (!AgentFlags.flowFlag)
        return;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace(STRINGS[4] + this.xmlTimestamp + "");
      LOG.trace(STRINGS[5] + this.btConfigTimestamp + "");
      LOG.trace(STRINGS[8] + this.dataGathererTimestamp + "");
      LOG.trace(STRINGS[0] + this.infoPointTimestamp + "");
      LOG.trace(STRINGS[2] + this.serviceEndpointTimestamp + "");
      LOG.trace(STRINGS[9] + this.serviceEndpointXmlVersion + "");
      LOG.trace(STRINGS[1] + this.eumConfigObjectsTimestamp + "");
      LOG.trace(STRINGS[3] + this.bizConfigObjectsTimestamp + "");
      LOG.trace(STRINGS[6] + this.logAnalyticsTimestamp + "");
    }

    // Values are copied as stored; sections never received still carry -1.
    requestContext.setXmlTimestamp(this.xmlTimestamp);
    requestContext.setBtConfigTimestamp(this.btConfigTimestamp);
    requestContext.setSecondaryBtConfigTimestamp(this.btConfigsSecondaryTimestamp);
    requestContext.setDataGathererTimestamp(this.dataGathererTimestamp);

    requestContext.setInfoPointTimestamp(this.infoPointTimestamp);
    requestContext.setCustomExitPointTimestamp(this.customExitPointTimestamp);
    requestContext.setConfigObjectsTimestamp(this.configObjectsTimestamp);
    requestContext.setServiceEndpointTimestamp(this.serviceEndpointTimestamp);
    // The registered nodes timestamp is kept in collectionTimestamp, which updateRules fills from
    // getRegisteredNodesTimestamp.
    requestContext.setRegisteredNodesTimestamp(this.collectionTimestamp);

    requestContext.setEumConfigObjectsTimestamp(this.eumConfigObjectsTimestamp);
    requestContext.setBizConfigObjectsTimestamp(this.bizConfigObjectsTimestamp);

    requestContext.setLogAnalyticsTimestamp(this.logAnalyticsTimestamp);

    // The stored endpoint XML version is sent under the same conditions as the reset value, so it
    // is omitted when no exit recorder exists.
    long serviceEndpointTimestampToSet = this.serviceEndpointXmlVersion;
    applyTimestampIfNeeded(requestContext, serviceEndpointTimestampToSet, isFullRequest);
  }

  /**
   * Returns null both for a missing string and for one that fails to parse; the failure is logged
   * with the description and the raw text, and callers then skip the XML step.
   */
  private Document parseXmlDocument(String xmlString, String description)
  {
    if (xmlString == null) {
      return null;
    }
    try {
      return XmlUtil.parse(xmlString);
    } catch (Exception e) {
      LOG.warn(STRINGS[57] + description + STRINGS[58] + xmlString, e);
      return null;
    }
  }

  /**
   * Applies a controller reply in a fixed order. Each section is applied only when present, and
   * its timestamp is stored only then. The EUM config store is cleared last, after all updates
   * that can request it.
   */
  @Override
  public void updateRules(ConfigChangeEvent requestContext) {
    // The flag is read once at entry; later branches in this method use this captured value, even
    // if the XML step changes flowToggle.
    boolean flag = AgentFlags.flowFlag;
    Document document = parseXmlDocument(requestContext.getXmlConfig(), STRINGS[33]);

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[29] + requestContext.getXmlConfig());
    }
    TransactionMonitor txManager = TransactionMonitorService3.getTransactionMonitor();

    if (document != null)
    {
      Element root = document.getDocumentElement();
      // The timestamp is read from a root attribute and then removed, so the copy written and
      // passed to the handlers does not carry it.
      this.xmlTimestamp = XmlUtil.getLongAttribute(root, STRINGS[35]);

      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[26] + DomUtil.toXmlString(root) + STRINGS[27] + STRINGS[20] + this.xmlTimestamp + "");
      }

      root.removeAttribute(STRINGS[35]);

      // When configuration is frozen the XML is not applied, but its timestamp is still recorded,
      // so the same XML is not requested again.
      if (!txManager.isConfigurationFrozen()) {
        LOG.trace(STRINGS[21]);

        applyXmlConfiguration(root);
        // With the captured flag set, a successful apply flips the global flowToggle used by the
        // constructor.
        if (flag) {
          AgentFlags.flowToggle = !AgentFlags.flowToggle;
          LOG.info(STRINGS[22]);
        }

      }
      else
      {
        LOG.info(STRINGS[22]);
      }

    }

    // Set by updated applications or updated business transactions; acted on near the end of this
    // method so every later section still runs first.
    boolean clearAllEUMConfig = false;
    Set appIdsUpdated = requestContext.getUpdatedApplicationIds();
    if (appIdsUpdated != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[34] + appIdsUpdated + "");
      }

      // Any non-null set, even an empty one, marks all EUM config for clearing.
      txManager.onApplicationsUpdated(appIdsUpdated);

      clearAllEUMConfig = true;
    }

    LatestConfigChangeInfo clist = requestContext.getConfigChangeInfo();
    // For config objects, EUM objects, business objects and log analytics, the timestamp advances
    // only when the change list itself is non-null.
    if ((clist != null) && (clist.getConfigObjects() != null)) {
      this.configObjectsTimestamp = requestContext.getConfigObjectsTimestamp();
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[28] + clist.getConfigObjects() + "");
      }

      txManager.updateConfigObjects(clist.getConfigObjects());
    }

    LatestConfigChangeInfo eumConfigChangeList = requestContext.getEumConfigChangeInfo();

    if ((eumConfigChangeList != null) && (eumConfigChangeList.getConfigObjects() != null)) {
      this.eumConfigObjectsTimestamp = requestContext.getEumConfigObjectsTimestamp();
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[32] + eumConfigChangeList.getConfigObjects() + "");
      }
      txManager.updateEumConfigObjects(eumConfigChangeList.getConfigObjects());
    }

    LatestConfigChangeInfo bizConfigChangeList = requestContext.getBizConfigChangeInfo();

    if ((bizConfigChangeList != null) && (bizConfigChangeList.getConfigObjects() != null)) {
      this.bizConfigObjectsTimestamp = requestContext.getBizConfigObjectsTimestamp();
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[19] + bizConfigChangeList.getConfigObjects() + "");
      }
      txManager.updateBizConfigObjects(bizConfigChangeList.getConfigObjects());
    }

    AnalyticsConfig analyticsConfig = requestContext.getAnalyticsConfig();
    if (analyticsConfig != null) {
      LogAnalyticsConfig logAnalyticsConfig = analyticsConfig.getLogAnalyticsConfig();
      if ((logAnalyticsConfig != null) && (logAnalyticsConfig.getLogAppenderConfigs() != null)) {
        this.logAnalyticsTimestamp = requestContext.getLogAnalyticsTimestamp();
        if (LOG.isDebugEnabled()) {
          LOG.debug(STRINGS[31] + logAnalyticsConfig + "");
        }
        txManager.updateLogAppenderConfigs(logAnalyticsConfig.getLogAppenderConfigs());
      }
    }

    // Runs on every reply, passing the node config even when the reply has none.
    txManager.getTransactionRegistry().getNodeConfigHolder().update(requestContext.getNodeConfig());

    BTConfigurations btConfigs = requestContext.getBtConfigurations();
    if (btConfigs != null) {
      // The primary BT set drives thresholds, data gatherer ids, async config ids and EUM
      // enablement; the map is keyed by BT id and its values must be non-null because each helper
      // dereferences them.
      this.btConfigTimestamp = btConfigs.getTimestamp();

      Map configurationMap = btConfigs.getConfigurations();
      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[25] + configurationMap + STRINGS[18] + STRINGS[36] + this.btConfigTimestamp + "");
      }
      updateBtThresholds(configurationMap);
      updateDataGathererIds(configurationMap);
      updateAsyncConfigIds(configurationMap);
      updateEumConfiguration(configurationMap);
    }

    // The secondary set gets the same threshold, async and data gatherer updates but not the EUM
    // update.
    BTConfigurations btConfigsSecondary = requestContext.getSecondaryBtConfigurations();
    if (btConfigsSecondary != null) {
      this.btConfigsSecondaryTimestamp = btConfigsSecondary.getTimestamp();

      Map configurationsMapSecondary = btConfigsSecondary
          .getConfigurations();

      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[24] + configurationsMapSecondary + STRINGS[18] + STRINGS[36]
            + this.btConfigsSecondaryTimestamp + "");
      }
      updateBtThresholds(configurationsMapSecondary);
      updateAsyncConfigIds(configurationsMapSecondary);
      updateDataGathererIds(configurationsMapSecondary);
    }

    // Registered nodes replace the registry's list only when the reply includes them.
    Collection registeredTierNodes = requestContext.getRegisteredNodes();
    if (registeredTierNodes != null) {
      this.collectionTimestamp = requestContext.getRegisteredNodesTimestamp();
      txManager.getTransactionRegistry().updateRegisteredNodes(registeredTierNodes);
    }

    Map updatedConfigObjectsMap = requestContext.getUpdatedConfigObjects();
    if (updatedConfigObjectsMap != null)
    {
      // Business transactions whose definitions changed are removed from the registry by name and
      // entry point type, so later traffic re-registers them with the new definition; ids not in
      // the registry are skipped.
      Set updatedEntityIds = (Set) updatedConfigObjectsMap.get(ConfigKeys.keyFor(EntityType.BUSINESS_TRANSACTION, EntityType.BUSINESS_TRANSACTION));

      if (updatedEntityIds != null) {
        BusinessTransactionRegistry registry = txManager.getTransactionRegistry();
        for (Long id : (Set<Long>) updatedEntityIds) {
          BusinessTransaction2 tx = registry.getByIdBoxed(id);
          if (tx != null) {
            registry.removeTransaction(tx.getName(), tx.getEntryPointType());
          }
          // When the captured flag is set, only the first id is processed.
          if (flag) {
            break;
          }
        }
        // A non-empty set of changed transactions also clears all EUM config at the end.
        if ((updatedEntityIds != null) && (updatedEntityIds.size() > 0)) {
          clearAllEUMConfig = true;
        }
      }

      // Changed service endpoints are dropped from the endpoint store by id; null ids are skipped.
      Set updatedEndpointIds = (Set) updatedConfigObjectsMap.get(ConfigKeys.keyFor(EntityType.SERVICE_END_POINT, EntityType.SERVICE_END_POINT));

      if (updatedEndpointIds != null) {
        Iterator iterator = updatedEndpointIds.iterator();
        // The loop runs until the iterator is empty, or stops after one pass when the captured
        // flag is set.
        do {
          if (!iterator.hasNext()) {
            break;
          }
          Long id = (Long) iterator.next();
          if (id != null) {
            txManager.getServiceEndpointStore().remove(id);
          }
        } while (!flag);
      }
    }
    // Error configuration goes to the loaded agent implementation on every reply, null or not.
    ErrorConfiguration errorConfig = requestContext.getErrorConfiguration();
    AgentImplementationLoader.getImplementation().applyErrorConfiguration(errorConfig, LOG);

    // Data gatherer, info point and custom exit point sections each notify the transaction monitor
    // with configurationChanged after applying.
    DataGathererConfigs dataGathererConfigs = requestContext.getDataGathererConfigs();
    if (dataGathererConfigs != null) {
      this.dataGathererTimestamp = dataGathererConfigs.getTimestamp();

      (this.dataGathererHolder.get())
        .update(dataGathererConfigs
        .getDataGathererConfigs());

      txManager.configurationChanged();
    }

    InfoPointGathererConfigs infoPointGathererConfigs = requestContext.getInfoPointGathererConfigs();
    if (infoPointGathererConfigs != null) {
      this.infoPointTimestamp = infoPointGathererConfigs.getTimestamp();

      this.configStore.configure(infoPointGathererConfigs
        .getInfoPointGathererConfigs());

      txManager.configurationChanged();
    }

    CustomExitPointDefinitons customExitPointDefs = requestContext.getCustomExitPointDefinitions();
    if (customExitPointDefs != null) {
      this.customExitPointTimestamp = customExitPointDefs.getTimestamp();

      this.exitPointManager.registerExitPoints(customExitPointDefs
        .getDefinitions());
      // Backend discovery configs are applied only when the collection is non-empty, using the
      // service's shared exit point and named handler tables.
      Collection backendConfigs = customExitPointDefs.getBackendConfigs();
      if ((backendConfigs != null) && (backendConfigs.size() != 0))
      {
        txManager.getBackendRegistry().applyDiscoveryConfigs(backendConfigs, TransactionMonitorService3.exitPointHandlers, TransactionMonitorService3.namedHandlers);
      }

      txManager.configurationChanged();
    }

    AsyncTransactionConfigs atConfigs = requestContext.getAsyncTransactionConfigs();
    if (atConfigs != null) {
      // Async transaction configs are re-applied only when their timestamp differs from the stored
      // one, so an unchanged section is ignored.
      long tempTimeStamp = atConfigs.getTimestamp();
      if (tempTimeStamp != this.asyncTransactionTimestamp) {
        this.asyncTransactionTimestamp = tempTimeStamp;

        txManager.updateAsyncTransactionConfigs(atConfigs);
      }
    }

    // The stall config is kept only if present; an absent one leaves the previous value in place.
    if (requestContext.getThresholdConfig() != null) {
      StallConfiguration sConfig = requestContext.getThresholdConfig().getStallConfig();
      if (sConfig != null) {
        this.stallConfigHolder.set(sConfig);
      }
    }
    int diagnosticLevel = requestContext.getDiagnosticLevel();
    // A diagnostic level of exactly 0 turns diagnostics off; any other value, including negatives,
    // turns them on.
    txManager.setNoDiagnostics(diagnosticLevel == 0);

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[23] + this.serviceEndpointTimestamp + STRINGS[30] + requestContext.getServiceEndpointTimestamp() + "\n");
    }

    ServiceEndpointDefinition[] definitions = requestContext.getServiceEndpointDefinitions();
    ServiceEndpointMatchConfig[] configs = requestContext.getServiceEndpointMatchConfigs();

    // Endpoint definitions and match configs are applied together only when the endpoint timestamp
    // changed. Definitions go first so handlers hold their definitions before match configs
    // arrive.
    if (this.serviceEndpointTimestamp != requestContext.getServiceEndpointTimestamp()) {
      distributeEndpointDefinitions(definitions);
      applyEntryPointMatchConfigs(configs);

      this.serviceEndpointTimestamp = requestContext.getServiceEndpointTimestamp();
    }

    String eumUpdateString = requestContext.getEumUpdateXml();

    if (eumUpdateString != null) {
      LOG.info(STRINGS[17] + eumUpdateString);

      // The XML version below is stored even if applyEumXml returns early because of flushing or a
      // parse failure.
      applyEumXml(eumUpdateString);

      this.serviceEndpointXmlVersion = requestContext.getServiceEndpointXmlVersion();

      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[17] + eumUpdateString);
      }

    }

    // Clearing runs after all BT and application updates in this call, so one clear covers every
    // trigger.
    if (clearAllEUMConfig) {
      txManager.getEumConfigStore().clear();
    }

    // Extended config is applied on every reply, and diagnostic mode is refreshed last so it sees
    // all changes made above.
    txManager.applyExtendedConfig(requestContext.getExtendedConfig());
    DiagnosticMode.refresh();
  }

  /**
   * Updates EUM enablement per business transaction inside one pending batch on the shared request
   * tracker.
   */
  private void updateEumConfiguration(Map<Long, BTConfiguration> configurationMap)
  {
    boolean flag = AgentFlags.flowFlag;
    EumRequestTracker tracker = EumConfigManager.getInstance().getRequestTracker();
    // beginPending and commitPending bracket the updates; every entry of the map goes between
    // them.
    tracker.beginPending();

    Iterator keyIterator = configurationMap.keySet().iterator();

    while (keyIterator.hasNext()) {
      Long key = (Long)keyIterator.next();
      BTConfiguration btConfig = configurationMap.get(key);
      // Each BT id is recorded with its EUM flag; a null BTConfiguration value would throw here.
      tracker.updateEntry(key, btConfig.isEnabledForEUM());
      if (flag) {
        break;
      }
    }
    tracker.commitPending();
  }

  /**
   * Groups match configs by entry point type, then gives each group to the handler for that type:
   * configured handlers update, others are initialised. A null or empty array is only logged.
   */
  private void applyEntryPointMatchConfigs(ServiceEndpointMatchConfig[] configs) {
    boolean oldFlag = AgentFlags.flowFlag;
    LOG.info(STRINGS[16] + CollectionUtils2.toDisplayString(configs));

    if ((null != configs) && (configs.length > 0)) {
      Map entryPointTypeMap = new HashMap();
      for (ServiceEndpointMatchConfig endCfg : configs) {
        TransactionEntryPointType entryType = endCfg.getEntryPointType();

        // For example, configs A and B for one type and C for another give two lists, [A, B] and
        // [C], in the order the configs arrive.
        List configList = (List)entryPointTypeMap.get(entryType);

        if (null == configList) {
          configList = new ArrayList(1);
          entryPointTypeMap.put(entryType, configList);
        }

        configList.add(endCfg);
        if (oldFlag) {
          break;
        }
      }
      Iterator keyIter = entryPointTypeMap.keySet().iterator();
      do {
        if (!keyIter.hasNext()) {
          return;
        }

        TransactionEntryPointType entryPointType = (TransactionEntryPointType)keyIter.next();
        List startConfigList = (List)entryPointTypeMap.get(entryPointType);

        // The type's index selects the handler slot; an index outside the array would throw.
        int txEntryPointType = ConfigKeys.indexOf(entryPointType);
        EntryPointHandler entryPointHandler = this.entryPointHandlers[txEntryPointType];
        if (entryPointHandler == null) {
          continue; // no handler of this type in this kernel flavour
        }

        // With the flag clear, a configured handler only gets updateMatchConfigs; with it set,
        // initMatchConfigs also runs and the loop ends after the first type.
        if (entryPointHandler.isConfigured()) {
          entryPointHandler.updateMatchConfigs(startConfigList);
          if (!oldFlag)
            continue;
        }
        entryPointHandler.initMatchConfigs(startConfigList);
      } while (!oldFlag);
      return;
    }
  }

  /**
   * Sorts endpoint definitions into included and excluded lists per supported entry point type and
   * gives both lists to each type's handler. Because lists are pre-created for every supported
   * type, a handler with no definitions still receives two empty lists.
   */
  private void distributeEndpointDefinitions(ServiceEndpointDefinition[] definitions)
  {
    boolean oldFlag = AgentFlags.flowFlag;
    LOG.info(STRINGS[10] + CollectionUtils2.toDisplayString(definitions));

    Map serviceEndPointDefinitionMap = new HashMap();
    Map excludedServiceEndPointDefinitionMap = new HashMap();

    // Only supported types get lists; a definition of any other type would find no list in
    // splitEndpointDefinitions.
    List entryPointTypeList = ServiceEndpointTypes.getSupportedTypes();
    for (Iterator iterator = entryPointTypeList.iterator(); iterator.hasNext(); ) { TransactionEntryPointType entryPointType = (TransactionEntryPointType)iterator.next();
      serviceEndPointDefinitionMap.put(entryPointType, new ArrayList());
      excludedServiceEndPointDefinitionMap.put(entryPointType, new ArrayList());
      if (oldFlag) {
        break;
      }
    }

    // Splitting needs the maps prefilled above, so this call must follow the loop that creates the
    // lists.
    splitEndpointDefinitions(serviceEndPointDefinitionMap, excludedServiceEndPointDefinitionMap, definitions);

    // Configured handlers get updateDefinitions and updateExcludedDefinitions; unconfigured ones
    // get the init variants. With the flag set, both pairs run and the loop stops after one type.
    for (Object entryPointTypeObject : entryPointTypeList) {
      TransactionEntryPointType entryPointType = (TransactionEntryPointType)entryPointTypeObject;

      int txEntryPointType = ConfigKeys.indexOf(entryPointType);
      EntryPointHandler entryPointHandler = this.entryPointHandlers[txEntryPointType];

      List startConfigList = (List)serviceEndPointDefinitionMap.get(entryPointType);
      List excludedConfigList = (List)excludedServiceEndPointDefinitionMap.get(entryPointType);
      if (entryPointHandler == null) {
        continue; // no handler of this type in this kernel flavour (as applyXmlConfiguration skips it)
      }
      if (entryPointHandler.isConfigured()) {
        entryPointHandler.updateDefinitions(startConfigList);
        entryPointHandler.updateExcludedDefinitions(excludedConfigList);
        if (!oldFlag)
          continue;
        entryPointHandler.initDefinitions(startConfigList);
        entryPointHandler.initExcludedDefinitions(excludedConfigList);
        if (!oldFlag)
          continue; 
      } else {
        entryPointHandler.initDefinitions(startConfigList);
        entryPointHandler.initExcludedDefinitions(excludedConfigList);
      }
      if (oldFlag)
        break;
    }
  }

  /**
   * Adds each definition to the excluded or included list of its own entry point type, based on
   * its match point rule. Null or empty input leaves the lists untouched; a definition with a null
   * match point rule would throw.
   */
  private void splitEndpointDefinitions(Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> serviceEndPointDefinitionMap, Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> excludedServiceEndPointDefinitionMap, ServiceEndpointDefinition[] definitions)
  {
    boolean oldFlag = AgentFlags.flowFlag;
    if ((definitions != null) && (definitions.length > 0))
      for (ServiceEndpointDefinition endDef : definitions) {
        TransactionEntryPointType entryPointType = endDef.getEntryPointType();
        // With the flag clear, an excluded definition goes only to the excluded list; with it set,
        // it also goes to the included list and the loop stops.
        if (endDef.getMatchPointRule().isExcluded()) {
          ((List)excludedServiceEndPointDefinitionMap.get(entryPointType)).add(endDef);
          if (!oldFlag)
            continue;
          ((List)serviceEndPointDefinitionMap.get(entryPointType)).add(endDef);
          if (!oldFlag)
            continue; 
        } else {
          ((List)serviceEndPointDefinitionMap.get(entryPointType)).add(endDef);
        }
        if (oldFlag)
          break;
      }
  }

  /**
   * Prepares the monitor for new XML, writes the element through an ElementFileWriter at the
   * service's config file path, and gives the copy it returns to each non-null handler.
   */
  private void applyXmlConfiguration(Element root)
  {
    boolean oldFlag = AgentFlags.flowFlag;
    // Must run before the handlers receive the new XML.
    TransactionMonitorService3.getTransactionMonitor().prepareXmlConfig();

    ElementFileWriter fileWriter = new ElementFileWriter(this.transactionMonitor.getConfigFilePath());
    try
    {
      Element eleCopy = fileWriter.process(root);

      // Each handler gets its own ElementSource over the same copy; configured handlers update,
      // others initialise.
      for (EntryPointHandler entryPointHandler : this.entryPointHandlers) {
        if (entryPointHandler != null)
        {
          if (entryPointHandler.isConfigured()) {
            entryPointHandler.updateConfig(new ElementSource(eleCopy));
            if (!oldFlag)
              continue;
            entryPointHandler.initConfig(new ElementSource(eleCopy));
            if (!oldFlag)
              continue; 
          } else {
            entryPointHandler.initConfig(new ElementSource(eleCopy));
          }
        }
        // When the flag is set, the method returns after the first array slot.
        if (oldFlag)
          return;
      }
    } catch (Exception e) {
      // An exception from writing or from any handler is logged once and ends the loop, so
      // handlers later in the array keep their previous XML config.
      LOG.warn(STRINGS[15], e);
    }
  }

  /**
   * For each BT id, applies the SLA, request thresholds and async config ids twice: once with the
   * boxed-id registry lookup and once with the primitive-id lookup.
   */
  private void updateBtThresholds(Map<Long, BTConfiguration> configurationsMap) {
    boolean oldFlag = AgentFlags.flowFlag;
    Iterator registerdTransactionsIterator = configurationsMap.keySet().iterator();

    while (registerdTransactionsIterator.hasNext()) {
      Long btRefId = (Long)registerdTransactionsIterator.next();
      BTConfiguration config = configurationsMap.get(btRefId);
      SLA sla = config.getSla();
      BTRequestThresholds requestThresholds = config.getRequestThresholds();

      long[] asyncTransactionConfigs = config.getAsyncTransactionConfigIds();

      BusinessTransaction2 tempBT = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getByIdBoxed(btRefId);
      // Each call either updates the transaction found or, when the lookup returns null, stores
      // the config in the registry by id.
      applyBtConfiguration(btRefId, sla, requestThresholds, tempBT, asyncTransactionConfigs);

      tempBT = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getById(btRefId.longValue());
      applyBtConfiguration(btRefId, sla, requestThresholds, tempBT, asyncTransactionConfigs);
      if (oldFlag)
        break;
    }
  }

  /**
   * A known transaction has its metrics updated directly and the method usually returns. A null
   * transaction leads to updateTransactionConfig on the registry, which stores the settings by id.
   * requestThresholds must be non-null because its stall config is read on both paths.
   */
  private void applyBtConfiguration(Long btRefId, SLA sla, BTRequestThresholds requestThresholds, BusinessTransaction2 tempBT, long[] asyncTransactionConfigs)
  {
    // With trace enabled, the SLA's average response time thresholds and the starting node slow
    // threshold are read for logging, so these must be non-null then.
    if (tempBT != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(STRINGS[38] + btRefId + STRINGS[43] + sla
                .getAverageResponseTimeThreshold().getWarningThreshold() + ""
                + STRINGS[37] + sla
                        .getAverageResponseTimeThreshold().getCriticalThreshold() + "");

        LOG.trace(STRINGS[41] + btRefId + STRINGS[42] + requestThresholds
                .getStartingNodeSlowThreshold()
                .getPercentageThreshold());
      }

      tempBT.getMetrics().setSla(sla);
      tempBT.getMetrics().setRequestThresholds(requestThresholds);
      tempBT.getMetrics().setStallConfig(requestThresholds.getStallConfig());

      // Without debug logging a known transaction returns here; with debug logging it returns
      // after the log unless the global flag is set, in which case the registry is updated too.
      if (!LOG.isDebugEnabled()) {
        return;
      }
      LOG.debug(STRINGS[39] + btRefId + "" + requestThresholds);
      if (!AgentFlags.flowFlag) {
        return;
      }
    }
    TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().updateTransactionConfig(btRefId, sla, requestThresholds, requestThresholds.getStallConfig(), asyncTransactionConfigs);

    if (LOG.isDebugEnabled())
      LOG.debug(STRINGS[40] + btRefId + "" + requestThresholds);
  }

  /**
   * Sets each BT's data gatherer ids on the registered transaction when found, or on the registry
   * by id when not, so a transaction registered later can pick them up.
   */
  private void updateDataGathererIds(Map<Long, BTConfiguration> configurationsMap)
  {
    boolean oldFlag = AgentFlags.flowFlag;
    Iterator registerdTransactionsIterator = configurationsMap.keySet().iterator();

    while (registerdTransactionsIterator.hasNext()) {
      Long btRefId = (Long)registerdTransactionsIterator.next();
      BTConfiguration config = configurationsMap.get(btRefId);
      long[] dataGathererIds = config.getDataGathererIds();

      BusinessTransaction2 tempBT = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getByIdBoxed(btRefId);
      // With the flag set, a found transaction also gets the registry update, and the loop stops
      // after one key.
      if (tempBT != null) {
        tempBT.setDataGathererIds(dataGathererIds);
        if (oldFlag)
        {
          TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().setDataGathererIds(btRefId, dataGathererIds);
        }
      }
      else
      {
        TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().setDataGathererIds(btRefId, dataGathererIds);
      }

      if (oldFlag)
        break;
    }
  }

  /**
   * Same lookup-or-registry pattern as updateDataGathererIds, for async transaction config ids.
   */
  private void updateAsyncConfigIds(Map<Long, BTConfiguration> configurationsMap)
  {
    boolean oldFlag = AgentFlags.flowFlag;
    Iterator registerdTransactionsIterator = configurationsMap.keySet().iterator();

    while (registerdTransactionsIterator.hasNext()) {
      Long btRefId = (Long)registerdTransactionsIterator.next();
      BTConfiguration config = configurationsMap.get(btRefId);
      long[] asyncTxConfigIds = config.getAsyncTransactionConfigIds();

      BusinessTransaction2 tempBT = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getByIdBoxed(btRefId);
      if (tempBT != null) {
        tempBT.setAsyncTransactionConfigIds(asyncTxConfigIds);
        if (oldFlag)
        {
          TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().setAsyncTransactionConfigIds(btRefId, asyncTxConfigIds);
        }
      }
      else
      {
        TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().setAsyncTransactionConfigIds(btRefId, asyncTxConfigIds);
      }

      if (oldFlag)
        break;
    }
  }

  /**
   * Returns the stall configuration most recently saved by updateRules.
   */
  public StallConfiguration getStallConfiguration() {
    return this.stallConfigHolder.get();
  }

  /**
   * Goes through the lazy holder, so the first call may construct the holder's contents.
   */
  public DataGathererHolder getDataGathererHolder() {
    return this.dataGathererHolder.get();
  }

  /** Starts taking the controller's configuration: the updater listens on the configuration channel's polls. */
  public void start() {
    // The listener key is this class's name.
    TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel()
        .addListener(TransactionMonitorConfigUpdater.class.getName(), this);
  }

  /**
   * Logs the stop and has the exit point manager reload its exit points.
   */
  public void stop() {
    LOG.info(STRINGS[44]);
    this.exitPointManager.reloadExitPoints();
  }

  /**
   * Applies hotspot snapshot XML: registers method groups, records class methods from remove
   * groups and queues ready request ids on the exit recorder. It sets the recorder's flushing
   * state first and does not reset it on return.
   */
  private void applyEumXml(String eumXml) {
    boolean oldFlag = AgentFlags.flowFlag;

    HotspotSnapshotManager hotspotSnapshotManager = TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getHotspotService().getExitRecorder();

    // Outside diagnostic mode, a recorder that is already flushing makes this call log an error
    // and skip the XML entirely; in diagnostic mode it proceeds anyway.
    if ((!DiagnosticMode.isDiagnosticEnabled()) && (hotspotSnapshotManager.getFlushing())) {
      LOG.error(STRINGS[47]);
      return;
    }
    hotspotSnapshotManager.setFlushing(true);

    Document doc;
    // A parse failure logs the raw XML and returns after flushing was set.
    try {
      doc = XmlUtil.parse(eumXml);
    } catch (Exception e) {
      LOG.error(STRINGS[48] + eumXml, e);
      return;
    }

    // Child elements of the root with the method-group name are processed in document order; each
    // one activates the recorder after registering.
    Collection methodGroupList = XmlUtil.getChildElements(doc.getDocumentElement(), STRINGS[56]);

    if ((methodGroupList != null) && (methodGroupList.size() > 0)) {
      Iterator i = methodGroupList.iterator();
      do {
        if (!i.hasNext()) {
          break;
        }
        Element methodGroup = (Element)i.next();

        // The class attribute is read once here for the marker check; the non-generic path reads
        // it again.
        String className = methodGroup.getAttribute(STRINGS[55]);
        // A missing or unparsable async attribute defaults to false.
        boolean isAsync = StringUtils.parseBoolean(methodGroup.getAttribute(STRINGS[49]), false);

        // both stay null here; the null checks below keep the optional patterns
        String methodName = null;
        String argumentPattern = null;

        registration: {
          // A class name containing either marker is registered as generic, using the part before
          // the first occurrence of the cut marker; with the flag clear, the plain registration
          // below is then skipped.
          if ((className.contains(STRINGS[46])) || (className.contains(STRINGS[45]))) {
            hotspotSnapshotManager.registerGenericMethods(className.substring(0, className.indexOf(STRINGS[54])),
                StringUtils.splitToList(methodGroup.getAttribute(STRINGS[53])), isAsync,
                methodName != null ? StringUtils.splitToList(methodName) : null);
            if (!oldFlag) {
              break registration;
            }
          }
          // Plain registration passes the full class attribute and its method list.
          hotspotSnapshotManager.registerMethods(methodGroup.getAttribute(STRINGS[55]),
              StringUtils.splitToList(methodGroup.getAttribute(STRINGS[53])), isAsync,
              methodName != null ? StringUtils.splitToList(methodName) : null,
              argumentPattern != null ? StringUtils.splitToList(argumentPattern, "") : null);
        }

        hotspotSnapshotManager.setActivated(true);
      } while (!oldFlag);
    }

    // Each remove-group element passes its class and methods attributes to addClassMethods as raw
    // strings.
    Collection methodRemoveGroup = XmlUtil.getChildElements(doc.getDocumentElement(), STRINGS[50]);

    if ((methodRemoveGroup != null) && (methodRemoveGroup.size() > 0)) {
      Iterator i = methodRemoveGroup.iterator();
      do {
        if (!i.hasNext()) {
          break;
        }
        Element methodGroupRemove = (Element)i.next();

        hotspotSnapshotManager.addClassMethods(methodGroupRemove.getAttribute(STRINGS[55]), methodGroupRemove.getAttribute(STRINGS[53]));
      } while (!oldFlag);
    }
    // Each ready request element's id attribute is parsed with Long.valueOf, so a non-numeric
    // value throws NumberFormatException; the method returns once the list is exhausted.
    Collection readyRequestIdsList = XmlUtil.getChildElements(doc.getDocumentElement(), STRINGS[51]);

    if (readyRequestIdsList != null)
    {
      Iterator i = readyRequestIdsList.iterator();
      do
      {
        if (!i.hasNext()) {
          return;
        }
        hotspotSnapshotManager.addPendingRequest(Long.valueOf(((Element)i.next()).getAttribute(STRINGS[52])));
      } while (!oldFlag);
    }
  }

  // first pass of the string unmasking: flips a single-character input
  private static char[] toChars(String s) {
    // Inputs longer or shorter than one character pass through unchanged; the returned array is
    // the one decode then changes in place.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x51;
    }
    return chars;
  }

  // second pass: xor with a five-value rolling key
  private static String decode(char[] chars) {
    // Each character is XORed with a key picked by its index modulo 5; for example index 7 gives 7
    // % 5 == 2, so key 82. Applying the same function twice returns the original characters.
    int length = chars.length;
    for (int index = 0; length > index; index++) {
      char c = chars[index];
      int key;
      switch (index % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 26;
          break;
        case 2:
          key = 82;
          break;
        case 3:
          key = 95;
          break;
        default:
          key = 81;
          break;
      }
      chars[index] = (char) (c ^ key);
    }
    // Interning makes equal decoded strings share one instance, so the array entries can be
    // compared by identity.
    return new String(chars).intern();
  }
}
