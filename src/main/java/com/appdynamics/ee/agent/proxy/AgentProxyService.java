/*
 * Bridges protobuf messages from a PHP agent, received through the proxy that ZmqAgentProxy
 * starts, into the Java agent's business-transaction monitoring. A BT info request arrives first:
 * processBTInfoRequest finds or creates the transaction, stores a ProcessSnapshotContext for the
 * request ID in RequestInfoRegistry, and answers with a BTInfoResponse that says whether a
 * snapshot is wanted. A later BT details message is matched back to that context by request and
 * message ID, and drives timing, snapshot, error, info-point and backend exit-call reporting. Both
 * paths lock on a shared string per request ID and wrap their work between getCTC, which installs
 * a current transaction context, and resetCTC, which clears it. Other handlers cover process
 * snapshots, custom metrics, exceptions, instance tracking and config requests, using static
 * collaborators fetched once when the class loads.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryUsageRecord;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ChildTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorCodeException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointDefinition;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.proto.AgentIdentity;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serves three roles: the message handlers of ProxyServiceBase, property-change callbacks as a
 * ServicePropertyListener, and the kernel lifecycle as an AgentService. Almost all of its state is
 * static, so every instance shares the request registry, rate counters and config handler.
 */
public class AgentProxyService
  implements ProxyServiceBase, ServicePropertyListener, AgentService
{
  static final Logger logger;
  /**
   * Set only by setServiceContext, not by a constructor, so getInstance returns null until the
   * kernel has handed this service its context.
   */
  private static AgentProxyService instance;
  private ServiceContext serviceContext;
  /**
   * Taken from the transaction monitor's registry once, in the static initializer. Both the
   * info-request path and the details path look up or create business transactions through this
   * one registry.
   */
  private static final BusinessTransactionRegistry btRegistry;
  private static final ErrorMessageHandler loggerErrorMsgHandler;
  private static final ExitCallReporter componentExitCallMethodDataHolder;
  private static final TransactionMonitor txMonitor;
  /**
   * Maps the decimal text of a request ID to a single canonical String instance that is then used
   * as a monitor. It is obtained from RequestInfoRegistry.getCorrelationCache.
   */
  private static final BoundedCacheMap<String, String> requestIDMap;
  /**
   * The diagnostic counter, cast on load. It hands out snapshot IDs for policy-driven snapshots,
   * and resetOldBTInfo later flushes those IDs.
   */
  private static final CountingRequestCounter diagSessionReqCounter;
  /**
   * Rate gate for slow snapshots. isAvailable decides whether slow thresholds go into an info
   * response, and tryAcquire spends a permit when a SLOW-triggered snapshot arrives.
   */
  private static final RequestCounter slowRequestCounter;
  /**
   * Rate gate for error snapshots, used the same way as the slow counter but for the send-if-error
   * flag and ERROR-triggered snapshots.
   */
  private static final RequestCounter errorRequestCounter;
  private static final ConfigHandler configHandler;
  /**
   * Reporter from the kernel's config service. processCustomMetric gets or creates aggregated
   * metrics from it by MetricSpec.
   */
  private static final MetricCollector customMetricAggregatorFactory;
  /**
   * Holds 65 entries filled by the static initializer. Code throughout reads them by index as log
   * text, property keys and name prefixes.
   */
  private static final String[] stringTable;

  public static ConfigHandler getConfigHandler()
  {
    return configHandler;
  }

  public String getName() {
    return stringTable[22];
  }

  public static AgentProxyService getInstance()
  {
    return instance;
  }

  /**
   * Besides storing the context, publishes this object as the static instance, so whichever
   * instance the kernel calls last is the one getInstance returns.
   */
  public void setServiceContext(ServiceContext a_sContext)
  {
    instance = this;
    serviceContext = a_sContext;
  }

  /**
   * Starts the ZMQ proxy with the config properties before it registers for property changes, and
   * it needs setServiceContext to have run first. It registers this object for two properties,
   * stringTable[23] under this service's own name and stringTable[21] under stringTable[24].
   * servicePropertyChanged compares against the same two keys.
   */
  public void configure(ConfigData a_cData)
    throws AgentInitException
  {
    ZmqAgentProxy.start(a_cData.getProperties());
    this.serviceContext.getKernel().getConfigManager()
            .registerConfigPropertyChangeListener(stringTable[22],
            new String[] { stringTable[23] }, this);

    this.serviceContext.getKernel().getConfigManager()
            .registerConfigPropertyChangeListener(stringTable[24],
            new String[] { stringTable[21] }, this);
  }

  /**
   * Subscribes configHandler to config data changes under key stringTable[61]. The later config
   * pushes therefore reach the handler that getConfig also uses.
   */
  public void start()
    throws StartException
  {
    this.serviceContext.getKernel().getConfigManager()
      .registerConfigDataChangeListener(stringTable[61], configHandler);
  }

  /**
   * Once the kernel reports that every service is up, this tells the ProxyAgentBase singleton to
   * stop its agent.
   */
  public void allServicesStarted()
  {
    ProxyAgentBase.getInstance().stopAgent();
  }

  public void stop()
    throws StopException
  {
  }

  public void hotDisable()
  {
  }

  public void hotEnable() {
  }

  /**
   * Ignores serviceName and dispatches only on the property key. Key stringTable[23] switches
   * object monitoring both in the global ObjectMonitorConfig and in configHandler, and key
   * stringTable[21] switches exit-call reporting in configHandler. Both values are parsed with
   * false as the default argument.
   */
  @Override
  public void servicePropertyChanged(String serviceName, String propertyName, String newValue)
  {
    if (stringTable[23].equals(propertyName)) {
      logger.debug(stringTable[58] + propertyName + stringTable[57] + newValue);

      boolean flag = StringUtils.parseBoolean(newValue, false);
      ObjectMonitorConfig.setEnabled(flag);
      configHandler.setObjectMonitorEnabled(flag);
    }

    if (stringTable[21].equals(propertyName)) {
      logger.debug(stringTable[58] + propertyName + stringTable[57] + newValue);

      boolean flag = StringUtils.parseBoolean(newValue, false);
      configHandler.setExitCallEnabled(flag);
    }
  }

  /**
   * Converts one PHP custom metric into a MetricSpec and adds its value to the matching aggregated
   * metric. The aggregator type is always AVERAGE. Rollup and hole-handling enums are mapped name
   * for name, and unrecognised values fall back to AVERAGE, INDIVIDUAL and REGULAR_COUNTER.
   */
  @Override
  public void processCustomMetric(PHPAgentProtobufs.CustomMetric metric)
  {
    boolean main = AgentFlags.debugFlag;
    MetricAggregatorType aggregatorType = MetricAggregatorType.AVERAGE;

    MetricTimeRollupType timeRollupType;
    // With AgentFlags.debugFlag false, each case assigns its own mapping and breaks. For example,
    // a SUM time rollup becomes MetricTimeRollupType.SUM.
    switch (metric.getTimeRollup()) {
    case AVERAGE:
      timeRollupType = MetricTimeRollupType.AVERAGE;

      if (!main) break;
    case SUM:
      timeRollupType = MetricTimeRollupType.SUM;

      if (!main) break;
    case CURRENT:
      timeRollupType = MetricTimeRollupType.CURRENT;

      if (!main) break;
    default:
      timeRollupType = MetricTimeRollupType.AVERAGE;
    }

    MetricClusterRollupType clusterRollupType;
    switch (metric.getClusterRollup()) {
    case INDIVIDUAL:
      clusterRollupType = MetricClusterRollupType.INDIVIDUAL;

      if (!main) break;
    case COLLECTIVE:
      clusterRollupType = MetricClusterRollupType.COLLECTIVE;

      if (!main) break;
    default:
      clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
    }

    MetricHoleHandlingType holeHandlingType;
    switch (metric.getHoleHandling()) {
    case RATE_COUNTER:
      holeHandlingType = MetricHoleHandlingType.RATE_COUNTER;

      if (!main) break;
    case REGULAR_COUNTER:
      holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;

      if (!main) break;
    default:
      holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
    }

    AggregatedMetric customMetric;
    try
    {
      // The spec built from the name and the three rollup settings is the key for getMetric, so
      // the same name with different rollups can give a different aggregated metric.
      MetricSpec metricSpec = new MetricSpec(metric.getName(), aggregatorType, timeRollupType, clusterRollupType, holeHandlingType);

      customMetric = customMetricAggregatorFactory.getMetric(metricSpec);
    }
    catch (MetricCollectionException e) {
      logger.error(stringTable[34]);
      return;
    } catch (MetricDefinitionException e) {
      logger.error(stringTable[35]);
      return;
    }
    customMetric.addValue(metric.getValue());
  }

  /**
   * Handles the end-of-request report for one request. It resolves the transaction with cache
   * creation allowed, checks the info-request state, reports BT timing and backend metrics, and
   * then the optional snapshot, errors and info-point metrics. Each early return ends the health
   * timer with its own BTDETAILS tag. An exception is logged, and the method still reaches the
   * BTDETAILS4 end, while resetCTC always runs in the finally block.
   */
  @Override
  public void processBTDetails(PHPAgentProtobufs.BTDetails btDetails)
  {
    ProxyHealthMonitor.startTimer();

    TransactionContext5 ctc = null;
    PHPAgentProtobufs.BTInfoRequest btInfoRequest = btDetails.getBtInfoRequest();
    long requestID = btInfoRequest.getRequestID();
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(BtDetailsFormatter.appendDetails(btDetails, null));
      }
      // Self-resolution defaults to on and is turned off only when a correlation block is present
      // and sets doNotSelfResolve.
      boolean resolveSelfInContext = true;
      if (btInfoRequest.hasCorrelation()) {
        resolveSelfInContext = !btInfoRequest.getCorrelation().getDoNotSelfResolve();
      }
      // Passes considerCacheFirst as true, so this path may create transactions that the
      // info-request path, which passes false, would not.
      TransactionHolder tHolder = getOrCreateTransaction(btInfoRequest, resolveSelfInContext, true);

      // An unidentifiable BT still calls RequestInfoRegistry.lookupInfo for the ID before
      // returning.
      if (tHolder == null) {
        logger.warn(stringTable[38]);
        RequestInfoRegistry.lookupInfo(requestID);
        ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTDETAILS1);
        return;
      }

      long messageID = btInfoRequest.getMessageID();

      ProcessSnapshotContext nri = null;
      PHPAgentProtobufs.BTInfoResponse btInfoResponse = null;

      PHPAgentProtobufs.BTDetails.BTInfoState btInfoState = btDetails.getBtInfoState();
      // RESPONSE_NOT_RECEIVED means the PHP side got no info response, and RESPONSE_RECEIVED means
      // it did. Any other state skips both checks.
      switch (btInfoState) {
      case RESPONSE_NOT_RECEIVED:
        // Uses the same per-ID lock as processBTInfoRequest, so the context cannot be created
        // twice or reset while an info request for this ID is deciding.
        synchronized (getRequestIDLock(requestID)) {
          nri = RequestInfoRegistry.getInfoById(requestID);
          if (logger.isDebugEnabled()) {
            logger.debug(stringTable[46] + requestID + stringTable[42] + messageID);
          }

          // If no response was ever stored, a fresh context is registered. Otherwise the earlier
          // snapshot bookkeeping is reset through resetOldBTInfo.
          if ((nri == null) || (nri.getBtInfoResponse() == null)) {
            logger.warn(stringTable[40] + requestID + stringTable[39]);
            nri = new ProcessSnapshotContext();
            RequestInfoRegistry.putInfoById(requestID, nri);

            if (AgentFlags.debugFlag) resetOldBTInfo(requestID, nri);
          }
          else
          {
            resetOldBTInfo(requestID, nri);
          }
          // Marks the context enabled. A processBTInfoRequest for the same ID that arrives later
          // finds it enabled and returns null instead of a response.
          nri.setEnabled(true);
        }
        break;

      case RESPONSE_RECEIVED:
        nri = RequestInfoRegistry.getInfoById(requestID);

        // A reply was acknowledged, so a stored response must exist. Without one the message
        // cannot be matched, and processing stops under BTDETAILS2.
        if ((nri == null) || (nri.getBtInfoResponse() == null)) {
          logger.error(stringTable[41] + requestID + stringTable[37]);
          ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTDETAILS2);
          return;
        }
        btInfoResponse = nri.getBtInfoResponse();
        // The details must answer the latest stored response. For example, a stored message ID of
        // 3 against details for message 4 is logged, lookupInfo is called, and processing ends
        // under BTDETAILS3.
        if (btInfoResponse.getMessageID() != messageID) {
          logger.error(stringTable[36] + requestID + stringTable[45] + btInfoResponse.getMessageID() + stringTable[43] + messageID);

          RequestInfoRegistry.lookupInfo(requestID);
          ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTDETAILS3);
          return;
        }
        break;

      default:
        break;
      }

      // Self-resolution is off only when correlation exists, and getCTC asserts that correlation
      // means a non-empty exit-point list. The last segment's display name and exit-point type
      // then label the registration of the whole list.
      if (!resolveSelfInContext) {
        List<ExitPointDescriptor> callGraphSegments = tHolder.transactions;

        if (callGraphSegments != null) {
          ExitPointDescriptor entryPoint = callGraphSegments.get(callGraphSegments.size() - 1);
          String transactionName = entryPoint.getDisplayName();
          TransactionExitPointType entryPointType = entryPoint.getExitPointType();

          TransactionMonitorService3.getTransactionMonitor().getExitPointRegistry().register(transactionName, callGraphSegments, entryPointType);
        }

      }

      // A cross-app backend ID from the request is handed to the exit-call registry as an
      // unresolved ID.
      if (btInfoRequest.hasCrossAppCorrelationBackendId()) {
        long crossAppCorrelationBackendId = btInfoRequest.getCrossAppCorrelationBackendId();
        txMonitor.getTransactionRegistry().getExitCallRegistry().markUnresolvedId(Long.valueOf(crossAppCorrelationBackendId));
      }

      // Creates and installs the current transaction context. The finally block clears it again
      // even when a later step throws.
      ctc = getCTC(tHolder, btInfoRequest);
      BusinessTransaction2 monitor = tHolder.monitor;

      PHPAgentProtobufs.BTMetrics btMetrics = btDetails.getBtMetrics();

      PHPAgentProtobufs.SnapshotInfo snapshotInfo = btDetails.hasSnapshotInfo() ? btDetails.getSnapshotInfo() : null;

      // Runs before reportBTMetric, so the transaction state already carries the PHP-side start
      // time when timing is recorded and when the snapshot is processed.
      setStartTime(ctc, btMetrics, snapshotInfo);

      reportBTMetric(monitor, ctc, btMetrics);

      if (logger.isDebugEnabled()) {
        logger.debug(printBTDetailsSummary(monitor, btDetails, btInfoResponse, ctc));
      }

      // A snapshot is processed only when the monitor has a positive start time. Otherwise the
      // snapshot data is ignored.
      if ((snapshotInfo != null) && (monitor.getStartTime() > 0L)) {
        processSnapshot(requestID, nri, snapshotInfo, monitor, ctc);
      }

      if (btDetails.hasErrors()) {
        reportBTErrors(btDetails.getErrors());
      }

      if (btDetails.getInfoPointMetricsCount() > 0) {
        reportInfoPointMetrics(btDetails.getInfoPointMetricsList());
      }

      // Only the RESPONSE_RECEIVED path calls lookupInfo here. After RESPONSE_NOT_RECEIVED the
      // context stays registered and enabled.
      if (btInfoState == PHPAgentProtobufs.BTDetails.BTInfoState.RESPONSE_RECEIVED)
        RequestInfoRegistry.lookupInfo(requestID);
    }
    catch (Exception e)
    {
      logger.error(stringTable[44], e);
    } finally {
      resetCTC(ctc);
    }

    ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTDETAILS4);
  }

  /**
   * The BTMetrics timestamp wins. With AgentFlags.debugFlag false, the snapshot's timestamp is
   * used only when the metrics carry none, and with neither present the start time is left as it
   * was.
   */
  private void setStartTime(TransactionContext5 ctc, PHPAgentProtobufs.BTMetrics btMetrics, PHPAgentProtobufs.SnapshotInfo snapshotInfo)
  {
    TransactionState txState = ctc.getTransactionState();
    if (btMetrics.hasTimestamp()) {
      txState.setStartTime(btMetrics.getTimestamp());
      if (!AgentFlags.debugFlag) return;
    }
    if (snapshotInfo != null)
      txState.setStartTime(snapshotInfo.getSnapshot().getTimestamp());
  }

  @Override
  public void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution backendReResolution)
  {
    // Wraps the single backend ID in a one-element set, because the registry removes resolutions
    // for a collection of IDs.
    txMonitor.getExitCallRegistry().removeResolutionsFor(Collections.singleton(Long.valueOf(backendReResolution.getBackendId())));
  }

  /**
   * Turns a PHP process snapshot into ProcessSnapshotData and passes it to the snapshot service. A
   * negative snapshot request ID is labelled with the snapshot's own time. Other IDs need a
   * current entry in ProcessSnapshotRequestQueue and are labelled with that request's time. Any
   * other snapshot is logged and dropped before anything is built.
   */
  @Override
  public void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot a_pSnapshot)
  {
    boolean main = AgentFlags.debugFlag;
    ProcessSnapshotNodeRequest processSnapshotRequest = ProcessSnapshotRequestQueue.getCurrent();
    String summaryPrefix;
    resolvePrefix: {
      if (a_pSnapshot.getSnapshotRequestID() < 0L) {
        // Converts the PHP-side timestamp through the skew handler to controller time before
        // formatting it into the summary text. For example, request ID -1 gets stringTable[29]
        // followed by that converted date.
        long serverTime = txMonitor.getConfigurationChannel().getSkewHandler().toControllerTime(a_pSnapshot.getTimestamp());

        summaryPrefix = stringTable[29] + new Date(serverTime);

        if (!main) break resolvePrefix;
      }
      if (processSnapshotRequest != null) {
        long serverTime = txMonitor.getConfigurationChannel().getSkewHandler().toControllerTime(processSnapshotRequest.getTimestamp());

        summaryPrefix = stringTable[30] + new Date(serverTime);

        if (!main) break resolvePrefix;
      }

      logger.warn(stringTable[25] + a_pSnapshot.getSnapshotRequestID());

      return;
    }

    ProcessSnapshotData procSnapDaata = new ProcessSnapshotData();
    try {
      ProcessSnapshotDataSummary procSnapDataSummary = new ProcessSnapshotDataSummary();
      procSnapDaata.setProcessSnapshotDataSummary(procSnapDataSummary);
      procSnapDataSummary.setSummary(summaryPrefix);
      ProcessAllocationGraphData procAllocGraphData = new ProcessAllocationGraphData();
      procSnapDaata.setAllocationData(procAllocGraphData);
      ProcessAllocationGraph procAllocGraph = new ProcessAllocationGraph();
      procAllocGraphData.setAllocationGraph(procAllocGraph);

      List allocationElementProtoList = a_pSnapshot.getProcessAllocationGraph().getAllocationElementsList();

      int allocationRootCount = a_pSnapshot.getProcessAllocationGraph().getNumOfRootElements();

      // The total element count is set from the raw list even when that list is empty and no roots
      // are set.
      procAllocGraph.setTotalElementCount(allocationElementProtoList.size());

      AllocationConverter allocConverter = new AllocationConverter(allocationElementProtoList);

      if (!allocationElementProtoList.isEmpty()) {
        CompatList allocationElementQueue = allocConverter.convertAll();
        // Roots are taken as the first allocationRootCount entries of the converted queue, so the
        // converter must place root elements first. The same rule applies to the call graph below.
        AllocationElement[] allocationElementRoots = new AllocationElement[allocationRootCount];
        for (int i = 0; i < allocationRootCount; i++) {
          allocationElementRoots[i] = ((AllocationElement)allocationElementQueue.get(i));
          if (main) break;
        }
        procAllocGraph.setRoots(allocationElementRoots);
        procAllocGraph.setAllocationElementQueue(allocationElementQueue);
        procAllocGraph.setNumRoots(allocationRootCount);
      }

      ProcessCallGraphData procCallGraphData = new ProcessCallGraphData();
      procSnapDaata.setSnapshotData(procCallGraphData);
      ProcessCallGraph procCallGraph = new ProcessCallGraph();
      procCallGraphData.setCallGraph(procCallGraph);
      if (a_pSnapshot.getBtCallsCount() > 0) {
        // BT calls are attached only when the snapshot lists at least one.
        procSnapDaata.setBtCalls(ExitCallHelper.convertBtCalls(a_pSnapshot.getBtCallsList()));
      }

      List callElementProtoList = a_pSnapshot.getProcessCallGraph().getCallElementsList();

      int callRootCount = a_pSnapshot.getProcessCallGraph().getNumOfRootElements();

      // Despite the variable's name, this holds the snapshot request ID, which is later stored as
      // the summary's snapshot request ID.
      long timeStamp = a_pSnapshot.getSnapshotRequestID();
      procCallGraph.setTotalElementCount(callElementProtoList.size());

      // A null transaction context and convertCallElements(true) are used here, while
      // processSnapshot uses the live context and false.
      CallElementMapper callElemMandler = new CallElementMapper(callElementProtoList, null);

      if (!callElementProtoList.isEmpty()) {
        CompatList callElementQueue = callElemMandler.convertCallElements(true);
        CallElement[] callElementRoots = new CallElement[callRootCount];
        for (int i = 0; i < callRootCount; i++) {
          callElementRoots[i] = ((CallElement)callElementQueue.get(i));
          if (main) break;
        }
        procCallGraph.setRoots(callElementRoots);
        procCallGraph.setCallElementQueue(callElementQueue);
        procCallGraph.setNumRoots(callRootCount);
      }

      procSnapDataSummary.setSnapshotRequestID(timeStamp);

      procSnapDataSummary.setApplicationComponentId(txMonitor.getConfigurationChannel().getComponentID());

      procSnapDataSummary.setApplicationComponentNodeId(txMonitor.getConfigurationChannel().getNodeID());

      procSnapDataSummary.setApplicationId(StringUtils.toStringValue(txMonitor.getConfigurationChannel().getApplicationID()));

      // Both deep-dive flags are set unconditionally, even when one graph was empty.
      procSnapDataSummary.setHasDeepDiveData(true);

      procSnapDataSummary.setHasDeepDiveAllocationData(true);

      procSnapDataSummary.setRequestGUID(a_pSnapshot.getGuid());

      // Time taken is computed by summing the root call times of the converted call graph rather
      // than taken from the message.
      procSnapDataSummary.setTimeTakenInMilliSecs(ProcessSnapshotRequestQueue.sumRootTime(procCallGraphData));

      procSnapDataSummary.setServerStartTime(txMonitor.getConfigurationChannel().getSkewHandler().toControllerTime(a_pSnapshot.getTimestamp()));

      procSnapDataSummary.setLocalStartTime(a_pSnapshot.getTimestamp());

      // The PHP process ID is attached as the only transaction property, under key
      // stringTable[28].
      procSnapDaata.setTransactionProperties(new NameValuePair[] { new NameValuePair(stringTable[28], Integer.valueOf(a_pSnapshot.getProcessID())) });

      txMonitor.getSnapshotService().addProcessSnapshotData(procSnapDaata);
    }
    catch (Exception e)
    {
      logger.error(stringTable[26], e);
    } finally {
      // A non-negative request ID clears the current queued request even when conversion failed,
      // so a broken snapshot does not stay current.
      boolean trace = logger.isDebugEnabled();
      long snapshotRequested = a_pSnapshot.getSnapshotRequestID();
      if (snapshotRequested >= 0L) {
        ProcessSnapshotRequestQueue.clearCurrent();
        if (trace) {
          logger.debug(stringTable[27] + String.valueOf(snapshotRequested));
          if (main) logger.debug(stringTable[31]);
        }
      } else if (trace) {
        logger.debug(stringTable[31]);
      }
    }
  }

  @Override
  public void processAppException(PHPAgentProtobufs.ExceptionInfo a_exInfo)
  {
    reportAppException(a_exInfo);
  }

  /**
   * Feeds each tracked PHP instance, with its name, count and size and a null second argument,
   * into the memory monitor. With AgentFlags.debugFlag set, the loop stops after the first entry.
   */
  @Override
  public void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceTrackingData)
  {
    boolean main = AgentFlags.debugFlag;
    ObjectMemoryMonitor2 handler = ObjectMonitorService.getMemoryService();
    for (int i = 0; i < instanceTrackingData.getInstancesCount(); i++) {
      PHPAgentProtobufs.InstanceInfo instanceInfo = instanceTrackingData.getInstances(i);

      MemoryUsageRecord record = new MemoryUsageRecord(instanceInfo.getName(), null, instanceInfo.getCount(), instanceInfo.getSize());

      handler.trackEntry(record);
      if (main) break;
    }
  }

  /**
   * Builds the debug line for processBTDetails. With no stored response it reports only the start
   * time. Otherwise it flags whether the slow threshold sent to PHP differs from the current one,
   * for example 500 sent against 800 now gives true.
   */
  private String printBTDetailsSummary(BusinessTransaction2 monitor, PHPAgentProtobufs.BTDetails btdetails, PHPAgentProtobufs.BTInfoResponse btinfoResponse, TransactionContext5 ctc)
  {
    if (btinfoResponse == null) {
      return stringTable[60] + monitor.getStartTime();
    }

    boolean isSlowDecisionChanged = false;
    BTCurrentMinuteThresholds thresholds = txMonitor.getThresholdEvaluator().getThresholds(monitor);
    if ((thresholds != null) && (btinfoResponse.getCurrentSlowThreshold() != thresholds.getSlowThreshold())) {
      isSlowDecisionChanged = true;
    }
    return BtDetailsFormatter.appendSlowDecision(btdetails, null, btinfoResponse, isSlowDecisionChanged, ctc.getUserExperience().name()).toString();
  }

  /**
   * Compares the PHP-measured duration with the BT's thresholds. A SLOW or EXTREMELY_SLOW result
   * puts the result message into the correlation header, and an error flag bumps the error stats.
   * It then records the timing, forwards the raw metrics to ProxyAgentBase, and reports backend
   * calls.
   */
  private void reportBTMetric(BusinessTransaction2 monitor, TransactionContext5 ctc, PHPAgentProtobufs.BTMetrics btMetrics)
  {
    int totalDuration = btMetrics.getTimeTaken();

    ThresholdResult result = txMonitor.getThresholdEvaluator().compare(monitor, totalDuration);
    if (result != null) {
      switch (result.getResult()) {
      case SLOW:
      case EXTREMELY_SLOW:
        ctc.setCorrelationHeader(result.getMessage());
        break;
      default:
        break;
      }
    }

    if (btMetrics.getIsError()) {
      ctc.getTransactionState().getErrorStats().increment();
    }

    ctc.getTransactionState().recordTiming(ctc, null, totalDuration);

    ProxyAgentBase.getInstance().reportBtMetrics(ctc, btMetrics);

    reportBackendExitCallMetrics(monitor, btMetrics.getBackendMetricsList());
  }

  /**
   * Baseline response with every snapshot flag off. processBTInfoRequest switches flags on in this
   * builder, and its error path builds a new one so that half-set flags are never sent.
   */
  private PHPAgentProtobufs.BTInfoResponse.Builder makeNoSnapshotRequiredBTInfoResponse(int messageID, long requestID)
  {
    PHPAgentProtobufs.BTInfoResponse.Builder btInfoResponse = PHPAgentProtobufs.BTInfoResponse.newBuilder();
    btInfoResponse.setMessageID(messageID);
    btInfoResponse.setRequestID(requestID);
    btInfoResponse.setIsSnapshotRequired(false);
    btInfoResponse.setSendSnapshotIfError(false);
    btInfoResponse.setSendSnapshotIfContinuing(false);

    return btInfoResponse;
  }

  @Override
  public byte[] getConfig(PHPAgentProtobufs.ConfigRequest request) {
    return configHandler.handleConfigRequest(request);
  }

  /**
   * Decides for one request whether PHP should capture a snapshot. It returns null when details
   * already arrived unanswered. It returns the plain baseline for stale message IDs. Otherwise it
   * returns a response built by the request's context, with policy, threshold and error flags
   * filled in. Any exception yields a fresh no-snapshot response.
   */
  @Override
  public PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest)
  {
    boolean main = AgentFlags.debugFlag;
    ProxyHealthMonitor.startTimer();
    try
    {
      // Cancelled request IDs are handled before the new request. Each one is passed to lookupInfo
      // and its snapshot bookkeeping is reset.
      for (Long cancelRequestID : btInfoRequest.getTransactionsToCancelList()) {
        long cancelRequestId = cancelRequestID.longValue();
        ProcessSnapshotContext nri = RequestInfoRegistry.lookupInfo(cancelRequestId);
        resetOldBTInfo(cancelRequestId, nri);
        if (main) break;
      }

      boolean matchedPolicy = false;
      long requestID = btInfoRequest.getRequestID();
      int messageID = btInfoRequest.getMessageID();
      ProcessSnapshotContext nri = null;
      TransactionContext5 ctc = null;
      PHPAgentProtobufs.BTInfoResponse.Builder btInfoResponse = makeNoSnapshotRequiredBTInfoResponse(messageID, requestID);
      PHPAgentProtobufs.BTInfoResponse response;
      try
      {
        if (logger.isDebugEnabled()) {
          logger.debug(BtDetailsFormatter.appendRequest(btInfoRequest, null));
        }

        // The whole decision runs under the per-ID lock that processBTDetails also takes, so the
        // two handlers cannot interleave for one request.
        synchronized (getRequestIDLock(requestID)) {
          nri = RequestInfoRegistry.getInfoById(requestID);

          checkExisting: {
            // A first message for this ID creates and registers the context and, with
            // AgentFlags.debugFlag false, skips the stale checks.
            if (nri == null) {
              if (logger.isDebugEnabled()) {
                logger.debug(stringTable[47] + requestID + stringTable[51] + messageID);
              }

              nri = new ProcessSnapshotContext();
              RequestInfoRegistry.putInfoById(requestID, nri);
              if (!main) break checkExisting;
            }

            // The context is enabled only by processBTDetails after RESPONSE_NOT_RECEIVED, which
            // means PHP has given up waiting, so null is returned instead of a response.
            if (nri.isEnabled())
            {
              if (logger.isDebugEnabled()) {
                logger.debug(stringTable[49] + requestID + stringTable[51] + messageID);
              }

              RequestInfoRegistry.lookupInfo(requestID);
              ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTINFOREQUEST2);
              return null;
            }
            // A stored response with a higher message ID means this request is older than one
            // already answered. It gets the baseline response, which is not stored in the context.
            if (nri.getBtInfoResponse().getMessageID() > messageID)
            {
              if (logger.isDebugEnabled()) {
                logger.debug(stringTable[48] + requestID);
              }

              PHPAgentProtobufs.BTInfoResponse btInfoResponseSent = btInfoResponse.build();
              ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTINFOREQUEST3);

              return btInfoResponseSent;
            }

            // A retry with message ID 2 or more clears the previous attempt's snapshot state
            // first. Message ID 1 on an existing context keeps that state.
            if (messageID > 1) resetOldBTInfo(requestID, nri);
          }

          // Passes considerCacheFirst as false, so an unknown BT is not created here through the
          // cache paths.
          TransactionHolder tHolder = getOrCreateTransaction(btInfoRequest, false, false);

          // When no BT was found and the registry's lazy plus candidate count has reached
          // businessTransactionLimit, the request is attributed to the BT named stringTable[52].
          // For example, 30 lazy plus 20 candidates against a limit of 50 takes this branch.
          if ((tHolder == null) && (txMonitor.getTransactionRegistry().getLazyCount() + txMonitor.getTransactionRegistry().getCandidateCount() >= txMonitor.businessTransactionLimit.get()))
          {
            BusinessTransaction2 monitor = btRegistry.getOrCreateTransaction(stringTable[52], AgentImplementationLoader.getImplementation().getEntryPointType(), null);

            if ((monitor != null) && (txMonitor.isEnabled())) {
              tHolder = new TransactionHolder(monitor);

              if (tHolder != null) {
                // Capture mode makes resetOldBTInfo flush the diagnostic counter at this time
                // spent, which is the BT's start time, instead of the context's own start time.
                nri.setCaptureEnabled(true);
                nri.setTimeSpent(tHolder.monitor.getStartTime());
              }
            }

          }

          if (tHolder == null) {
            if (logger.isDebugEnabled()) {
              logger.debug(stringTable[54]);
            }

            // Without a transaction, the baseline with no snapshot flags is still built through
            // the context, so the context records what was sent.
            PHPAgentProtobufs.BTInfoResponse btInfoResponseSent = nri.buildBtInfoResponse(btInfoResponse);
            ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTINFOREQUEST4);
            return btInfoResponseSent;
          }
          BusinessTransaction2 monitor = tHolder.monitor;

          long timestamp = monitor.getStartTime();
          // A value of -1 means no current-minute thresholds, and it stops either threshold from
          // being sent below.
          int currentSlowThreshold = -1;
          int currentVerySlowThreshold = -1;

          BTCurrentMinuteThresholds thresholds = txMonitor.getThresholdEvaluator().getThresholds(monitor);

          if (thresholds != null) {
            currentSlowThreshold = thresholds.getSlowThreshold();
            currentVerySlowThreshold = thresholds.getVerySlowThreshold();
          }

          ctc = getCTC(tHolder, btInfoRequest);

          // getCTC marks a context as sampled exactly when the request carried correlation.
          // Uncorrelated requests get the last minute's average response time, but only once at
          // least one request has been counted.
          if (!ctc.isSampled()) {
            MetricAggregator categoryAverages = monitor.getMetrics();
            if (categoryAverages.getRequestCount() > 0) {
              btInfoResponse.setAverageResponseTimeForLastMinute((long) categoryAverages.getResponseTimeMetric().getAverage());
            }

          }

          // When the snapshot service declines, the context is untracked and the response is built
          // with the snapshot flags still off.
          if (!txMonitor.getSnapshotService().shouldTakeSnapshot(ctc)) {
            ctc.setTracked(false);
            if (logger.isDebugEnabled()) {
              logger.debug(stringTable[50]);
            }

            return nri.buildBtInfoResponse(btInfoResponse);
          }

          // The second argument is true for uncorrelated requests.
          nri.initialize(monitor.getStartTime(), !ctc.isSampled());

          checkSampled: {
            if (!ctc.isSampled()) {
              if (btInfoRequest.hasIncomingCrossAppSnapshotEnabled()) {
                txMonitor.getCrossAppSnapshotManager().setIncomingEnabled(btInfoRequest.getIncomingCrossAppSnapshotEnabled());
              }

              SnapshotSettings settings = txMonitor.getSnapshotService().getSnapshotSettings(ctc);
              nri.setPolicy(settings);
              // An enabled policy for an uncorrelated request requires a snapshot and marks the
              // context as continuing. It returns at once, so no threshold or error flags are
              // added. A snapshot ID is drawn from the diagnostic counter only for described or
              // cross-app policies.
              if (settings.isEnabled()) {
                matchedPolicy = true;
                btInfoResponse.setIsSnapshotRequired(true);
                nri.setContinuing(true);
                nri.setPolicy(settings);
                if ((settings.getDescription() != null) || (settings.getPolicy() == SnapshotPolicy.CROSS_APP_POLICY))
                {
                  nri.setSnapshotId(diagSessionReqCounter.getCount());
                }

                return nri.buildBtInfoResponse(btInfoResponse);
              }

              if (!main) break checkSampled;
            }
            assert btInfoRequest.hasCorrelation() : stringTable[53];

            // Correlated requests do not evaluate a policy. They ask PHP to send a snapshot if the
            // upstream side is continuing one.
            btInfoResponse.setSendSnapshotIfContinuing(true);
          }

          // Both thresholds are sent only when the slow counter has no availability at the BT's
          // start time. The error flag below follows the same rule using the error counter.
          if ((currentSlowThreshold != -1) && (!slowRequestCounter.isAvailable(timestamp)))
          {
            btInfoResponse.setCurrentSlowThreshold(currentSlowThreshold);
          }

          if ((currentVerySlowThreshold != -1) && (!slowRequestCounter.isAvailable(timestamp)))
          {
            btInfoResponse.setCurrentVerySlowThreshold(currentVerySlowThreshold);
          }

          if (!errorRequestCounter.isAvailable(timestamp)) {
            btInfoResponse.setSendSnapshotIfError(true);
          }

          response = nri.buildBtInfoResponse(btInfoResponse);
        }
      } catch (Exception e)
      {
        logger.error(e.getMessage(), e);

        // If a policy had already matched, its snapshot ID is flushed and the context reset, so
        // the failed request does not keep a reservation.
        if (matchedPolicy) resetOldBTInfo(requestID, nri);

        return makeNoSnapshotRequiredBTInfoResponse(messageID, requestID).build();
      } finally {
        // ctc is still null if the failure came before getCTC, which resetCTC allows for.
        resetCTC(ctc);
      }

      return response;
    }
    finally {
      ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.BTINFOREQUEST5);
    }
  }

  /**
   * Returns one shared String per request ID. String.valueOf creates a new object each call, so
   * only the putIfAbsent winner makes two threads handling ID 42 synchronize on the same object.
   */
  private String getRequestIDLock(long requestID)
  {
    String requestIDLock = String.valueOf(requestID);
    String existingLockObject = requestIDMap.putIfAbsent(requestIDLock, requestIDLock);

    return existingLockObject == null ? requestIDLock : existingLockObject;
  }

  /**
   * Reports the context and releases its snapshot reservation, then restores default policy, no
   * continuation, ID 0, capture off and time spent -1. The flush reads the snapshot ID and time
   * before they are overwritten, so this order is needed. A null context only logs.
   */
  private void resetOldBTInfo(long requestID, ProcessSnapshotContext nri)
  {
    if (logger.isDebugEnabled()) {
      logger.debug(stringTable[64] + requestID);
    }
    if (nri == null) {
      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[63]);
      }
      return;
    }
    RequestInfoRegistry.reportInfo(nri);
    if (nri.getSnapshotId() > 0L) {
      long timed = nri.isCaptureEnabled() ? nri.getTimeSpent() : nri.getStartTime();
      diagSessionReqCounter.flushIfCurrent(timed, nri.getSnapshotId());
    }

    nri.setPolicy(SnapshotSettings.defaults);
    nri.setContinuing(false);
    nri.setSnapshotId(0L);
    nri.setCaptureEnabled(false);
    nri.setTimeSpent(-1L);
  }

  /**
   * Joins the snapshot's process-snapshot GUIDs in order into one string. It returns null when
   * there are none, and nri.recordSnapshot receives that null.
   */
  private final String processSnapshotGUIDsToString(PHPAgentProtobufs.Snapshot snapshot)
  {
    boolean main = AgentFlags.debugFlag;
    int length = snapshot.getProcessSnapshotGUIDsCount();
    if (length <= 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append("");
      }
      sb.append(snapshot.getProcessSnapshotGUIDs(i));
      if (main) {
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Records one transaction snapshot sent with the BT details. Errors and exceptions inside it are
   * reported first. Triggers other than REQUIRED must then pass the snapshot service and obtain a
   * policy. The call graph, HTTP data and GUIDs are handed to the context through recordSnapshot.
   * Failures are logged with the request ID and swallowed, so processBTDetails still reports
   * errors and info points afterwards.
   */
  private void processSnapshot(long requestID, ProcessSnapshotContext nri, PHPAgentProtobufs.SnapshotInfo snapshotInfo, BusinessTransaction2 monitor, TransactionContext5 ctc)
  {
    boolean main = AgentFlags.debugFlag;
    try
    {
      PHPAgentProtobufs.Snapshot snapshot = snapshotInfo.getSnapshot();

      long timestamp = monitor.getStartTime();

      if (snapshot.hasErrorInfo()) {
        processErrorInfo(snapshot.getErrorInfo());
      }

      if (snapshot.hasExceptionInfo()) {
        processExceptionInfo(snapshot.getExceptionInfo());
      }

      PHPAgentProtobufs.SnapshotInfo.Trigger snapshotTrigger = snapshotInfo.getTrigger();

      // A REQUIRED trigger answers a response that already demanded the snapshot, so it skips the
      // service check and the counters.
      if (snapshotTrigger != PHPAgentProtobufs.SnapshotInfo.Trigger.REQUIRED)
      {
        if (!txMonitor.getSnapshotService().shouldTakeSnapshot(ctc)) {
          logger.info(stringTable[7] + requestID + stringTable[13] + timestamp + stringTable[10]);

          return;
        }

        SnapshotSettings policy = SnapshotSettings.defaults;

        switch (snapshotTrigger) {
        case ERROR:
          // An error snapshot needs a transaction state and a permit from the error counter at the
          // BT's start time. Without both, the defaults remain.
          if ((ctc.hasTransactionState()) && (errorRequestCounter.tryAcquire(ctc.getBusinessTransaction().getStartTime())))
          {
            policy = new SnapshotSettings(true, ctc.getTransactionStateName(), SnapshotPolicy.ERROR_SAMPLING, null, null);

            if (!main) break;
          }
          else
          {
            break;
          }
        case SLOW:
          // A slow snapshot spends a permit from the slow counter. It then copies the state
          // snapshot's message into the error text and marks the context completed before building
          // the policy.
          if (!slowRequestCounter.tryAcquire(ctc.getBusinessTransaction().getStartTime())) {
            break;
          }
          ctc.setErrorText(ctc.getStateSnapshot().getMessage());
          ctc.setCompleted(true);
          policy = new SnapshotSettings(true, ctc.getStateSnapshot().getMessage(), SnapshotPolicy.INFLIGHT_SLOW_SESSION, null, null);

          if (!main) break;
        case CONTINUING:
          policy = ResolutionData.createDefault();
          break;
        default:
          break;
        }

        // When the chosen settings report not enabled, the snapshot is logged with its trigger and
        // dropped before startSnapshot is called.
        if (!policy.isEnabled()) {
          if (logger.isInfoEnabled()) {
            logger.info(stringTable[7] + requestID + stringTable[13] + timestamp + stringTable[16] + snapshotTrigger.toString() + stringTable[12]);
          }

          return;
        }
        txMonitor.getSnapshotService().startSnapshot(ctc);

        nri.setContinuing(false);
        nri.setPolicy(policy);
      }

      ctc.setTracked(true);
      // The request ID is stored as the pending time and the snapshot GUID as the transaction key,
      // so later steps can match this snapshot.
      ctc.setPendingTime(requestID);
      ctc.setTransactionKey(snapshot.getSnapshotGUID());

      if (snapshot.hasUpstreamCrossAppSnapshotGUID()) {
        txMonitor.getCrossAppSnapshotManager().recordUpstreamGuid(snapshot.getUpstreamCrossAppSnapshotGUID());
      }

      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[20] + timestamp + stringTable[6] + requestID + stringTable[19] + snapshot.getTimestamp());
      }

      List callElementProtoList = snapshot.getCallGraph().getCallElementsList();
      CallElementMapper callElemMandler = new CallElementMapper(callElementProtoList, ctc);

      CallGraph callElementGraph = null;
      // A graph is built only for a non-empty call list, and its root is the first converted
      // element. Otherwise recordSnapshot receives null.
      if (!callElementProtoList.isEmpty()) {
        CompatList callElementQueue = callElemMandler.convertCallElements(false);

        callElementGraph = new CallGraph();
        callElementGraph.setCpuTimeEnabled(false);
        callElementGraph.setTotalElementCount(callElementProtoList.size());
        callElementGraph.setRoot((CallElement)callElementQueue.get(0));

        callElementGraph.setCallElementQueue(callElementQueue);
        if (main) callElementGraph = null;
      }
      PHPAgentProtobufs.HTTPRequestData httpRequestData = snapshot.getHttpRequestData();

      String resourceName = httpRequestData.getUrl().toStringUtf8();

      String sessionID = httpRequestData.getSessionID().toStringUtf8();

      List<Common.NameValuePair> httpParams = httpRequestData.getHttpParamsList();
      List<Common.NameValuePair> headers = httpRequestData.getHeadersList();
      List<Common.NameValuePair> sessionKeys = httpRequestData.getSessionEntriesList();
      List nameValuePairs = new ArrayList(httpParams.size() + headers.size() + sessionKeys.size());

      for (Common.NameValuePair nv : httpParams)
      {
        String name = nv.getName();
        // Parameter names are matched case-insensitively against the prefix in stringTable[15],
        // and matching names get stringTable[8] prepended. Headers and session entries always get
        // their own prefixes, so the three sources stay apart in one list.
        if (name.toUpperCase().startsWith(stringTable[15])) {
          name = stringTable[8] + name;
        }
        nameValuePairs.add(new NameValuePair(name, nv.getValue()));
        if (main) {
          break;
        }

      }

      for (Common.NameValuePair nv : headers)
      {
        String value = nv.getValue();
        nameValuePairs.add(new NameValuePair(stringTable[18] + nv.getName(), value));
        if (main) break;
      }
      for (Common.NameValuePair nv : sessionKeys)
      {
        String value = nv.getValue();
        nameValuePairs.add(new NameValuePair(stringTable[11] + nv.getName(), value));
        if (main) break;
      }

      // Request method and response code are appended after the parameters, headers and session
      // entries.
      nameValuePairs.add(new NameValuePair(stringTable[17], httpRequestData.getRequestMethod()));

      nameValuePairs.add(new NameValuePair(stringTable[5], httpRequestData.getResponseCode()));

      TransactionState state = ctc.getTransactionState();

      SnapshotDataCallback dataCallBack = new SnapshotDataCallback(this, state, snapshot, resourceName, sessionID, httpRequestData, nameValuePairs);

      // Runs after the mapper has converted the call elements, so the mapper's collector is filled
      // when it is passed to recordSnapshot.
      callElemMandler.processSnapshot(snapshot);

      ctc.setTransactionName(snapshot.getSnapshotGUID());

      String eumGuid = snapshot.hasEumGUID() ? snapshot.getEumGUID() : null;

      String snapshotGuids = processSnapshotGUIDsToString(snapshot);

      nri.recordSnapshot(ctc, callElementGraph, callElemMandler.getCollector(), String.valueOf(snapshot.getProcessID()), eumGuid, snapshotGuids, dataCallBack, snapshot.getTotalTimeMS());
    }
    catch (Exception e)
    {
      logger.error(stringTable[14] + requestID, e);
    } finally {
      if (logger.isDebugEnabled()) logger.debug(stringTable[9] + requestID);
    }
  }

  /**
   * Flags the segment as a delayed deep dive when the snapshot started after the transaction. The
   * gap is capped at Integer.MAX_VALUE. For example, start 1000 and snapshot 1250 gives offset
   * 250, while an equal or earlier timestamp leaves the segment untouched.
   */
  public static void markPartialSnapshotIfDelayed(RequestSegmentData requestSegmentData, TransactionState state, PHPAgentProtobufs.Snapshot snapshot)
  {
    long txStartTime = state.getStartTime();
    long snapshotTimeStamp = snapshot.getTimestamp();
    if (snapshotTimeStamp > txStartTime) {
      long offSet = Math.min(snapshotTimeStamp - txStartTime, 2147483647L);
      requestSegmentData.setDelayedDeepDive(true);
      requestSegmentData.setDelayedDeepDiveOffSet((int)offSet);
    }
  }

  /**
   * Casts the entry-point handler to AbstractTransactionService, so a handler of another type
   * fails with ClassCastException.
   */
  public static TransactionMatchPointConfig getTransactionConfig(TransactionEntryPointType transactionEntryPointType)
  {
    AbstractTransactionService handler = (AbstractTransactionService)TransactionMonitorService3.getEntryPointHandler(transactionEntryPointType);

    return handler.getMatchPointConfig();
  }

  /**
   * Dispatches on the identifier type. Unknown types yield null, which both callers treat as an
   * unidentified BT.
   */
  private TransactionHolder getOrCreateTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest, boolean resolveSelfInContext, boolean considerCacheFirst)
  {
    PHPAgentProtobufs.BTIdentifier identifier = btInfoRequest.getBtIdentifier();

    switch (identifier.getType())
    {
    case REGISTERED:
      return getRegisteredTransaction(btInfoRequest);
    case REMOTE_REGISTERED:
      return getRemoteRegisteredTransaction(btInfoRequest, resolveSelfInContext, considerCacheFirst);
    case UNREGISTERED:
      return getTransaction(btInfoRequest, considerCacheFirst);
    case REMOTE_UNREGISTERED:
      return getRemoteUnRegisteredTransaction(btInfoRequest, resolveSelfInContext, considerCacheFirst);
    default:
      return null;
    }
  }

  /**
   * Converts the correlation header into a list, which is registered only when self-resolution is
   * on. It looks the BT up by ID and correlation. A miss creates it by key only when
   * considerCacheFirst is true, which happens on the details path. IllegalArgumentException gives
   * null.
   */
  private TransactionHolder getRemoteRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest, boolean resolveSelfInContext, boolean considerCacheFirst)
  {
    PHPAgentProtobufs.Correlation correlate = btInfoRequest.getCorrelation();

    try {
      CompatList correlationList = ExitCallHelper.toCorrelationList(correlate);
      if (resolveSelfInContext) {
        txMonitor.registerCorrelation(correlationList);
      }

      long transactionID = btInfoRequest.getBtIdentifier().getBtID();

      BusinessTransaction2 remoteTransaction = btRegistry.getTransactionByKeyAndId(transactionID, correlationList);

      if ((remoteTransaction == null) && (considerCacheFirst)) {
        remoteTransaction = btRegistry.getOrCreateByKey(transactionID, correlationList);
      }

      return remoteTransaction == null ? null : new TransactionHolder(remoteTransaction, correlationList);
    }
    catch (IllegalArgumentException ex) {
    }
    return null;
  }

  /**
   * Tries a plain get-or-create by name first. If that gives nothing and creation is allowed, it
   * creates a bounded named BT keyed by the incoming backend ID. DISCOVERED match criteria add a
   * naming config from the PHP naming scheme, and other criteria use none.
   */
  private TransactionHolder getRemoteUnRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest, boolean resolveSelfInContext, boolean considerCacheFirst)
  {
    try {
      PHPAgentProtobufs.Correlation correlate = btInfoRequest.getCorrelation();

      CompatList correlationList = ExitCallHelper.toCorrelationList(correlate);
      if (resolveSelfInContext) {
        txMonitor.registerCorrelation(correlationList);
      }

      PHPAgentProtobufs.UnRegisteredRemoteBT btData = btInfoRequest.getBtIdentifier().getUnregisteredRemoteBT();

      boolean preProcessMode = btData.getMatchCriteriaType() == PHPAgentProtobufs.UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED;

      String transactionName = btData.getBtName().toStringUtf8();

      TransactionEntryPointType entryPointType = ConfigKeys.parseEnum(TransactionEntryPointType.class, btData.getEntryPointType());

      BusinessTransaction2 unregisteredTransaction = btRegistry.getOrCreateTransaction(transactionName, entryPointType, null);

      if ((unregisteredTransaction == null) && (!considerCacheFirst)) {
        return null;
      }

      if (unregisteredTransaction != null) {
        return new TransactionHolder(unregisteredTransaction, correlationList);
      }

      if (!considerCacheFirst) {
        return null;
      }

      long backendId = correlate.getIncomingBackendId();

      if (preProcessMode) {
        String namingScheme = btData.getNamingSchemeType();
        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig(namingScheme, new NameValuePair[0]);

        unregisteredTransaction = btRegistry.getOrCreateBoundedNamed(transactionName, namingConfig, entryPointType, backendId, correlationList);
        if (unregisteredTransaction == null) {
          logger.warn(stringTable[56] + transactionName);
          return null;
        }

        return new TransactionHolder(unregisteredTransaction, correlationList);
      }

      unregisteredTransaction = btRegistry.getOrCreateBoundedNamed(transactionName, null, entryPointType, backendId, correlationList);

      if (unregisteredTransaction == null) {
        logger.warn(stringTable[56] + transactionName);
        return null;
      }

      return new TransactionHolder(unregisteredTransaction, correlationList);
    }
    catch (IllegalArgumentException ex) {
    }
    return null;
  }

  /**
   * Looks the BT up only by its ID, boxed for the registry call. A registered BT is never created
   * here.
   */
  private TransactionHolder getRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest)
  {
    PHPAgentProtobufs.BTIdentifier btIdentifier = btInfoRequest.getBtIdentifier();
    long transactionID = btIdentifier.getBtID();

    BusinessTransaction2 monitor = btRegistry.getByIdBoxed(Long.valueOf(transactionID));

    return monitor == null ? null : new TransactionHolder(monitor);
  }

  /**
   * Resolves a BT that PHP found by local discovery. A custom match-point definition means no
   * discovery naming is applied. A missing match-point or discovery config is logged as fatal and
   * gives null. With considerCacheFirst false the registry creates it directly. Otherwise the
   * interceptor handler creates it, and an unregistered result gets the custom definition ID
   * written onto its match rule.
   */
  private TransactionHolder getTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest, boolean considerCacheFirst)
  {
    PHPAgentProtobufs.BTIdentifier btIdentifier = btInfoRequest.getBtIdentifier();
    PHPAgentProtobufs.UnRegisteredBT btData = btIdentifier.getUnregisteredBT();

    PHPAgentProtobufs.BTInfo btInfo = btData.getBtInfo();

    EPType.EntryPointType epType = btInfo.getEntryPointType();

    String transactionName = btInfo.getInternalName().toStringUtf8();

    TransactionEntryPointType entryPointType = ExitCallHelper.toEntryPointType(epType);

    boolean preProcessMode = btData.hasCustomMatchPointDefinitionId();

    TransactionMatchPointConfig config = getTransactionConfig(entryPointType);

    if ((config == null) || (config.getDiscoveryConfig() == null)) {
      logger.fatal(stringTable[55] + entryPointType);
      return null;
    }

    DiscoveryNamingConfig namingConfig = preProcessMode ? null : config.getDiscoveryConfig().getNamingConfig();

    InterceptorHandler handler = TransactionMonitorService3.getEntryPointHandler(entryPointType).getInterceptorHandler();

    if (!considerCacheFirst) {
      BusinessTransaction2 transaction = btRegistry.getOrCreateTransaction(transactionName, entryPointType, namingConfig);
      return transaction == null ? null : new TransactionHolder(transaction);
    }

    BusinessTransaction2 transaction = handler.getOrCreateTransaction(transactionName, namingConfig, false);
    if (transaction == null) {
      logger.warn(stringTable[56] + transactionName);
      return null;
    }

    if (transaction.isRegistered()) {
      return new TransactionHolder(transaction);
    }
    if (preProcessMode) {
      MatchCriteria matchCriteria = transaction.getDefinition();

      if ((matchCriteria != null) && (matchCriteria.getMatchRule() != null)) {
        matchCriteria.getMatchRule().setId(btData.getCustomMatchPointDefinitionId());
      }

    }

    return new TransactionHolder(transaction);
  }

  /**
   * Builds a new ChildTransaction for every call and installs it as the monitor's current
   * transaction, so each call must be paired with resetCTC. Sampled is set equal to having
   * correlation, which is what processBTInfoRequest tests with isSampled. The assertion ties
   * correlation to a non-empty exit-point list when assertions are enabled.
   */
  private TransactionContext5 getCTC(TransactionHolder tHolder, PHPAgentProtobufs.BTInfoRequest btInfoRequest)
  {
    BusinessTransaction2 txMonitor = tHolder.monitor;

    boolean hasCorrelationInfo = btInfoRequest.hasCorrelation();
    assert hasCorrelationInfo == (!tHolder.transactions.isEmpty());

    TransactionContext5 ctc = new ChildTransaction(txMonitor);

    ctc.setExitPoints(tHolder.transactions);

    if (hasCorrelationInfo) {
      PHPAgentProtobufs.Correlation correlate = btInfoRequest.getCorrelation();
      ctc.setCallKey(correlate.getExitCallSequence());
    }
    ctc.setSampled(hasCorrelationInfo);

    TransactionMonitorService3.getTransactionMonitor().setCurrentTransaction(ctc);

    return ctc;
  }

  /**
   * Clears the current transaction before cleaning up the context, and accepts null when creation
   * never happened.
   */
  private void resetCTC(TransactionContext5 ctc)
  {
    TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();

    if (ctc != null)
      ctc.cleanup();
  }

  /**
   * Looks up info-point definitions by ID in the thread-local config cache and skips IDs it does
   * not know. It records time, calls and errors per point. SUM-rollup custom metrics become calls
   * per minute, and other rollups feed an average-response-time aggregate from min, max, value and
   * call count. With no cache the method logs stringTable[62] and records nothing.
   */
  private void reportInfoPointMetrics(List<PHPAgentProtobufs.InformationPointMetrics> infoMetricsList)
  {
    boolean main = AgentFlags.debugFlag;
    BoundedCacheMap idRegistry = ConfigHandler.getThreadLocal().get().getInfoPointCache();

    if (idRegistry != null) {
      TransactionMetricsRecorder recorder = TransactionMonitorService3.getTransactionMonitor().getInfoPointRecorder();

      for (PHPAgentProtobufs.InformationPointMetrics infoMetrics : infoMetricsList) {
        InfoPointDefinition ipDefinition = (InfoPointDefinition)idRegistry.get((long)infoMetrics.getInfoPointID());
        if ((ipDefinition == null) && (!main))
        {
          continue;
        }
        recorder.recordMetrics(infoMetrics.getTimeTaken(), infoMetrics.getNumOfCalls(), infoMetrics.getNumOfErrors(), ipDefinition.getName(), ipDefinition);

        for (PHPAgentProtobufs.InformationPointMetrics.Custom custom : infoMetrics.getCustomMetricsList())
        {
          if (custom.getRollup() == Instrumentation.CustomMetricDefinition.Rollup.SUM)
          {
            recorder.recordCallsPerMin(custom.getName(), (long)custom.getValue(), ipDefinition.getName(), ipDefinition);
            if (main) {
              recorder.getAverageResponseTime(custom.getName(), ipDefinition.getName(), ipDefinition).addAggregate((long)custom.getMinValue(), (long)custom.getMaxValue(), (long)custom.getValue(), custom.getNumOfCalls());
            }
          }
          else
          {
            recorder.getAverageResponseTime(custom.getName(), ipDefinition.getName(), ipDefinition).addAggregate((long)custom.getMinValue(), (long)custom.getMaxValue(), (long)custom.getValue(), custom.getNumOfCalls());
          }

          if (main)
            break;
        }
        if (main)
          break;
      }
      if (!main) return;
    }
    logger.warn(stringTable[62]);
  }

  /**
   * Exceptions are processed before plain errors. Both are timed under the same ERRORS metric that
   * reportAppException uses.
   */
  private void reportBTErrors(PHPAgentProtobufs.BTErrors errors)
  {
    ProxyHealthMonitor.startTimer();
    try
    {
      if (errors.hasExceptionInfo()) {
        processExceptionInfo(errors.getExceptionInfo());
      }

      if (errors.hasErrorInfo())
        processErrorInfo(errors.getErrorInfo());
    }
    finally
    {
      ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.ERRORS);
    }
  }

  private void reportAppException(PHPAgentProtobufs.ExceptionInfo exceptionInfo)
  {
    ProxyHealthMonitor.startTimer();
    try {
      processExceptionInfo(exceptionInfo);
    } finally {
      ProxyHealthMonitor.endTimer(ProxyHealthDataHolder.METRIC.ERRORS);
    }
  }

  /**
   * Each converted exception becomes an error record that carries its position as the offset and
   * no path, and is passed to the transaction monitor's error service.
   */
  private void processExceptionInfo(PHPAgentProtobufs.ExceptionInfo a_exInfo)
  {
    boolean main = AgentFlags.debugFlag;

    for (ErrorCodeException exception : ExitCallHelper.convertExceptionInfo(a_exInfo))
    {
      int offset = exception.getPosition();
      ErrorRecord errObj = getPHPErrorObject(exception, null, offset);

      TransactionMonitorService3.getTransactionMonitor().getErrorService().record(errObj);

      if (main)
        break;
    }
  }

  private static ErrorRecord getPHPErrorObject(ErrorCodeException exception, String pathName, int offset)
  {
    TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();

    ThrowableCarrier errObj = new ThrowableCarrier(new ErrorLogEntry(exception, pathName, offset));

    // With no error service present, the record is marked flagged.
    if (agentContext.getErrorService() == null) {
      errObj.setFlagged(true);
    }
    return errObj;
  }

  private void processErrorInfo(PHPAgentProtobufs.ErrorInfo a_errors)
  {
    boolean main = AgentFlags.debugFlag;
    for (PHPAgentProtobufs.Error error : a_errors.getErrorsList()) {
      loggerErrorMsgHandler.handle(error);
      if (main) break;
    }
  }

  /**
   * Reports each backend call summary of a BT. Overflow backends are skipped unless their overflow
   * backend is registered, in which case the qualified overflow name replaces the resolved
   * backend. Summaries with zero or negative call counts are logged and skipped. Categorised calls
   * go to the component-level reporter as well as the BT's reporter. Uncategorised resolved calls
   * also register an exit point. A MetricDefinitionException stops the loop, while a
   * MetricCollectionException only skips the current entry.
   */
  private static void reportBackendExitCallMetrics(BusinessTransaction2 monitor, List<PHPAgentProtobufs.BackendMetric> backendMetricList)
  {
    boolean main = AgentFlags.debugFlag;

    for (PHPAgentProtobufs.BackendMetric btMetrics : backendMetricList) {
      try {
        PHPAgentProtobufs.BackendIdentifier backendIdentifier = btMetrics.getBackendIdentifier();

        boolean registered = backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo exitCallData = null;

        if (!registered) {
          exitCallData = ExitCallHelper.toExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
        }

        // The subtype falls back to the exit-point type's enum name when PHP sends none.
        TransactionExitPointType exitPointType = ExitCallHelper.toExitPointType(backendIdentifier);

        String subType = backendIdentifier.hasExitPointSubtype() ? backendIdentifier.getExitPointSubtype() : exitPointType.name();

        ResolvedBackend backendSummary = resolveBackend(registered, backendIdentifier, true, exitCallData);

        // The registered flag is the resolved backend's qualified flag. That is the foreign-app
        // flag for registered backends and the cached pattern's active flag for unregistered ones,
        // and a null result counts as false.
        boolean backendRegistered = backendSummary != null ? backendSummary.qualified : false;

        if ((exitCallData != null) && (exitCallData.isOverflowBackend())) {
          if (!exitCallData.isOverflowBackendRegistered()) continue;

          String overflowBackendName = AgentIdentity.qualify(exitCallData.getOverflowBackend());

          // The replacement keeps the backendRegistered value computed before it.
          backendSummary = new ResolvedBackend(overflowBackendName, false);

          if (main) return;
        }
        boolean isError = false;

        int numOfCall = btMetrics.getNumOfCalls();

        if (numOfCall <= 0) {
          logger.error(stringTable[3] + backendSummary + stringTable[2]);

          if (!main) continue;

        }

        assert numOfCall > 0 : stringTable[4];

        PHPExitCallCustomMetricName metricName = getCategoryMetricName(btMetrics);

        ExitCallReporter exitCallMethodData = monitor.getExitCallReporter();
        recordMetrics: {
          if (metricName != null) {
            if (backendSummary != null) {
              componentExitCallMethodDataHolder.recordExitCall(backendSummary.componentId, backendRegistered, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime());

              exitCallMethodData.record(backendSummary.componentId, backendRegistered, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime(), monitor.getId());

              if (!main) break recordMetrics;
            }
            exitCallMethodData.record(monitor, exitCallData, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime(), backendRegistered);

            if (!main) break recordMetrics;
          }

          if (backendSummary != null) {
            exitCallMethodData.record(backendSummary.componentId, backendRegistered, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime(), monitor.getId());

            TransactionMonitorService3.getTransactionMonitor().getExitPointRegistry().registerExitPoint(monitor.getId(), exitPointType, subType, backendSummary.componentId, backendRegistered, btMetrics.getTimeTaken(), btMetrics.getNumOfErrors() > 0, true, numOfCall, btMetrics.getNumOfErrors(), btMetrics.getMinCallTime(), btMetrics.getMaxCallTime());

            if (main) {
              exitCallMethodData.record(monitor, exitCallData, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime(), backendRegistered);
            }
          }
          else
          {
            exitCallMethodData.record(monitor, exitCallData, exitPointType, subType, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), isError, metricName, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime(), backendRegistered);
          }
        }

        // Only backends whose qualified flag is set are also recorded as backend calls by the
        // monitor's exit reporter, keyed by component ID.
        if (backendRegistered) {
          String componentID = backendSummary.componentId;

          txMonitor.getExitReporter().recordBackendCall(componentID, exitPointType, subType, false, btMetrics.getTimeTaken(), btMetrics.getNumOfCalls(), btMetrics.getNumOfErrors(), false, btMetrics.getMinCallTime(), btMetrics.getMaxCallTime());
        }
      }
      catch (MetricCollectionException e)
      {
        logger.error(stringTable[1]);
      } catch (MetricDefinitionException e) {
        logger.error(stringTable[0]);

        if (!main) return;
      }
      if (main) {
        break;
      }
    }
  }

  /**
   * A registered backend with component ID 0 is named by its qualified backend ID, for example
   * backend 17 becomes the qualified form of "17", with the flag false. A non-zero component ID is
   * used as it stands, with the foreign-app flag. An unregistered call is resolved first from the
   * resolved-call cache and then from cached resolution patterns. If both miss and
   * considerCacheFirst is true, a call not already pending is handed to handleOverflow before null
   * is returned.
   */
  public static ResolvedBackend resolveBackend(boolean registered, PHPAgentProtobufs.BackendIdentifier backendInfo, boolean considerCacheFirst, ExitCallInfo exitCallData)
  {
    if (registered) {
      PHPAgentProtobufs.RegisteredBackend registeredBackend = backendInfo.getRegisteredBackend();

      long componentID = registeredBackend.getComponentID();
      if (componentID == 0L) {
        String unqualifiedId = String.valueOf(registeredBackend.getBackendID());

        unqualifiedId = AgentIdentity.qualify(unqualifiedId);

        return new ResolvedBackend(unqualifiedId, false);
      }

      boolean isForeignAppID = (registeredBackend.hasComponentIsForeignAppID()) && (registeredBackend.getComponentIsForeignAppID());

      return new ResolvedBackend(String.valueOf(componentID), isForeignAppID);
    }

    assert exitCallData != null : stringTable[59];

    AbstractExitPointComponent component = AbstractExitCallProcessor.getCache().getResolvedCall(exitCallData);
    if (component != null) {
      String resolvedId = AgentIdentity.qualify(component.getComponentString());

      return new ResolvedBackend(resolvedId, false);
    }

    AbstractExitPointComponent componentPattern = AbstractExitCallProcessor.getCache().getCachedResolution(exitCallData);

    if (componentPattern != null) {
      boolean isActive = componentPattern.isActive();
      String resolvedId = componentPattern.getDisplayName();

      return new ResolvedBackend(resolvedId, isActive);
    }

    if (!considerCacheFirst) {
      return null;
    }

    if (!AbstractExitCallProcessor.getCache().getPendingCalls().contains(exitCallData)) {
      AbstractExitCallProcessor.getCache().handleOverflow(exitCallData, exitCallData.toString());
    }

    return null;
  }

  /**
   * Maps the category onto one of four enum names, ignoring case, so "read" gives READ. A missing
   * or blank category returns null silently, and any other text is logged and also returns null.
   */
  private static PHPExitCallCustomMetricName getCategoryMetricName(PHPAgentProtobufs.BackendMetric btMetrics)
  {
    String category = btMetrics.getCategory();
    if ((!btMetrics.hasCategory()) || (StringUtils.isBlank(category)))
    {
      return null;
    }
    assert category != null : stringTable[33];

    PHPExitCallCustomMetricName metricName = null;

    if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ.name())) {
      metricName = PHPExitCallCustomMetricName.READ;
    }
    else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.WRITE.name())) {
      metricName = PHPExitCallCustomMetricName.WRITE;
    }
    else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ_WRITE.name())) {
      metricName = PHPExitCallCustomMetricName.READ_WRITE;
    }
    else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.MISC.name())) {
      metricName = PHPExitCallCustomMetricName.MISC;
    }
    else {
      logger.error(stringTable[32] + category);
    }
    return metricName;
  }

  protected boolean isResponseTimeAndErrorReporter()
  {
    return true;
  }

  /**
   * Only a one-character string has its character XORed with 0x6f. Longer strings are returned as
   * their plain character array, and decode then applies its key to either.
   */
  private static char[] prepare(String s)
  {
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x6f;
    }
    return cs;
  }

  // XOR-unmasks a table entry with a repeating five-value key.
  private static String decode(char[] cs)
  {
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 18;
        break;
      case 1:
        key = 90;
        break;
      case 2:
        key = 35;
        break;
      case 3:
        key = 65;
        break;
      default:
        key = 111;
        break;
      }
      cs[i] = (char)(cs[i] ^ key);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(cs).intern();
  }

  static
  {
    // Message and key strings are stored masked and unmasked once at class load.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Sized 65 to hold the 65 decoded entries, and index 64 is the highest that any method reads.
    String[] a = new String[65];
    for (int n = 0; n < encoded.length; n++) {
      a[n] = decode(prepare(encoded[n]));
    }

    stringTable = a;

    // The logger name goes through the same two decoding steps as the table entries.
    logger = Logger.getLogger(decode(prepare("")));
    // From here on, the initializer needs TransactionMonitorService3's monitor and the JavaAgent
    // kernel to be ready when the class loads, since every static collaborator is fetched once and
    // never refreshed.
    btRegistry = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry();

    loggerErrorMsgHandler = new ErrorMessageHandler();
    componentExitCallMethodDataHolder = TransactionMonitorService3.getTransactionMonitor().getExitReporter();

    txMonitor = TransactionMonitorService3.getTransactionMonitor();
    requestIDMap = RequestInfoRegistry.getCorrelationCache();
    // The diagnostic counter must be a CountingRequestCounter, or class loading fails with
    // ClassCastException.
    diagSessionReqCounter = (CountingRequestCounter)RequestCounter.getDiagnostic();
    slowRequestCounter = RequestCounter.getSlow();
    errorRequestCounter = RequestCounter.getError();
    configHandler = new ConfigHandler();
    customMetricAggregatorFactory = JavaAgent.getInstance().getKernel().getLifeCycleManager().getConfigService().getReporter();
  }
}
