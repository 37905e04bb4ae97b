/*
 * Decides, for each intercepted entry point, whether a business transaction starts on the current
 * thread and what it is called. discoverTransaction first defers to a backend transaction that is
 * already active, then applies exclusion rules and custom match points. It then resolves or
 * creates BusinessTransaction2 objects in the monitor's registry and starts a backend context for
 * the first one. processCorrelationString parses an incoming correlation header and checks
 * controller, account and application identity, expiry and exit-call weight before starting a
 * backend transaction that carries the caller's lists. Subclasses supply the transaction types,
 * the match-point matcher and the entry-point comparison, while shared state lives in the
 * TransactionMonitor, its registry, the thread context and three static warned-name collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorAdapter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base handler that subclasses specialise per entry-point kind. All state apart from the static
 * warned-name sets and string table is per instance and set once in the constructor, except that
 * monitor may be replaced by the global monitor when null is passed.
 */
public abstract class AbstractTransactionDiscoverer implements InterceptorHandler {

  private static final Logger logger = Logger.getLogger(decode(xor("")));
  /**
   * A controller at or above this version accepts cross-app breadcrumbs for any call type;
   * addCrossAppBreadCrumb compares the controller version against it.
   */
  static final Version minVersion41 = new Version(4, 1, 0);
  /**
   * A lower version threshold that addCrossAppBreadCrumb applies only to messaging-style calls, so
   * such calls still get a breadcrumb from controllers between this version and minVersion41.
   */
  private static final Version minVersionAsync = new Version(4, 0, 3);
  /**
   * Read in parseExitPoints: when its exit-call-data switch is on, per-exit-point matching
   * criteria are parsed from the header even if tracking is off.
   */
  private final AgentContext kernelConfig;
  /**
   * Controller GUIDs already reported by sendControllerMismatchWarning, so each mismatching GUID
   * raises at most one agent event per JVM; it is static and wrapped for concurrent use because
   * every request thread may add to it.
   */
  private static final Collection<String> warnedControllerNames = CollectionUtils2
      .synchronizedCollection(new HashSet<String>());
  private static final Collection<String> warnedAccountNames = CollectionUtils2
      .synchronizedCollection(new HashSet<String>());
  /**
   * Keys already reported by sendAccountMismatchWarning, so repeated account mismatches from the
   * same caller do not flood the controller with events.
   */
  private static final Collection<String> warnedSubscriptionNames = CollectionUtils2
      .synchronizedCollection(new HashSet<String>());

  /**
   * Taken from the monitor's registry at construction and left null if either the monitor or its
   * registry was null then. processCorrelationString uses it to blacklist originating business
   * transactions seen on asynchronous cross-application calls.
   */
  private ExitCallRegistry exitCallBlacklist;

  /**
   * Not final because the constructor replaces a null argument with the global transaction
   * monitor; most methods dereference it without a null check, so it must be non-null by the time
   * calls arrive.
   */
  private TransactionMonitor monitor;
  private final ServiceEndpointFactory serviceEndpointFactory;
  /**
   * Log fragments and correlation-header keys looked up by fixed index throughout the class.
   * Reordering or removing entries silently changes which header key or message each lookup uses,
   * so new entries belong at the end.
   */
  private static final String[] encodedStrings = { decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")), decode(xor("")),
      decode(xor("")), decode(xor("")) };

  /**
   * Uses the process-wide AgentContext singleton as the kernel configuration.
   */
  public AbstractTransactionDiscoverer(TransactionMonitor monitor) {
    this(monitor, AgentContext.getInstance());
  }

  /**
   * Uses a fresh ServiceEndpointDetector as the endpoint factory.
   */
  public AbstractTransactionDiscoverer(TransactionMonitor monitor, final AgentContext kernelConfig) {
    this(monitor, kernelConfig, new ServiceEndpointDetector());
  }

  public AbstractTransactionDiscoverer(TransactionMonitor monitor, final AgentContext kernelConfig,
      ServiceEndpointFactory serviceEndpointFactory) {
    this.monitor = monitor;
    this.kernelConfig = kernelConfig;
    // A null monitor falls back to the service-wide one, so subclasses may pass null and still
    // share the global registry.
    if (this.monitor == null) {
      this.monitor = TransactionMonitorService3.getTransactionMonitor();
    }

    // The blacklist can only be wired when both the monitor and its registry exist at construction
    // time; a registry created later is not picked up.
    if (this.monitor != null) {
      BusinessTransactionRegistry reg = this.monitor.getTransactionRegistry();
      if (reg != null) {
        this.exitCallBlacklist = reg.getExitCallRegistry();
      }
    }

    this.serviceEndpointFactory = serviceEndpointFactory;
  }

  protected abstract BusinessTransactionType getBusinessTransactionType();

  protected abstract TransactionEntryPointType getEntryPointType();
  
  public ServiceEndpointFactory getServiceEndpointFactory() {
    return serviceEndpointFactory;
  }

  /**
   * Delegates endpoint detection to the factory, passing this discoverer and the subclass's
   * matcher so the factory can reuse the same naming and matching logic.
   */
  public ServiceEndpoint resolveServiceEndpoint(
      TransactionContext3 txCtx, TransactionContext5 backendContext, Object invokedObject, String methodName,
      String methodDesc, Object[] paramValues, int errorCode, TransactionMonitor agentContext,
      EntryPointHandler entryPointHandler, TransactionContext2 localContext) {
    // Resolve the service-endpoint.
    ServiceEndpoint ep = serviceEndpointFactory.detectEndpoint(txCtx, backendContext, invokedObject, methodName,
        methodDesc, paramValues, errorCode, agentContext, entryPointHandler, this, getMatchPointMatcher(),
        localContext);
    return ep;
  }

  /**
   * Discover the Transaction Name for this type of transaction
   */
  public String discoverBusinessTransactionName(TransactionContext2 localContext, int markerHash,
      DetectionContext detection) {
    // Don't try to discover a name if the thread already carries a correlation string
    TransactionMonitor monitor = this.monitor;
    // A correlation string on the thread means an upstream tier drives this transaction, and
    // processCorrelationString handles it, so no local name is produced here.
    if (monitor.getThreadContext().getCorrelationString() != null) {
      return null;
    }
    // When early exclusion is on, exclusion is checked up front; otherwise getDiscoveredName
    // checks it later, so on this path exclusion is applied once either way.
    if (TransactionMonitorService3.isEarlyExclusionEnabled()) {
      if (isExcluded(localContext, detection.getMatchPointConfig())) {
        return null;
      }
    }
    // Uses the local selection variant (last argument true to MatchPointSelector), unlike the
    // variant that discoverTransaction uses.
    final MatchPointResult matchPointResult = findLocalCustomMatchPoint(localContext, markerHash,
        this.monitor, detection);
    // A null match result means no name; otherwise getBusinessTransactionName chooses among
    // explicit definitions, wildcard-rendered names and the discovery naming scheme.
    return (null != matchPointResult) ? getBusinessTransactionName(matchPointResult, localContext, detection)
        : null;
  }

  public boolean shouldDiscoverTransaction(TransactionContext2 localContext, int markerIndex,
      DetectionContext detection) {
    // Passes true as the discard flag, which collectTransactions forwards as btDiscover. When a
    // naming config is present, getOrCreateTransaction then calls getOrCreateNamed rather than
    // getOrCreateCustom.
    return discoverTransaction(localContext, markerIndex, detection, true);
  }

  public boolean isTransactionMatched(TransactionContext2 localContext, int markerIndex,
      DetectionContext detection) {
    // Same as shouldDiscoverTransaction but with false, so a configured name is created through
    // getOrCreateCustom.
    return discoverTransaction(localContext, markerIndex, detection, false);
  }

  private boolean discoverTransaction(TransactionContext2 localContext, int markerIndex,
      DetectionContext detection, boolean discard) {
    int _flag = AgentFlags.controlFlow;
    boolean isDebug = logger.isDebugEnabled();
    if (isDebug) {
      logger.debug(encodedStrings[70] + getEntryPointType() + encodedStrings[71]
          + localContext);
    }
    // A null context cannot be matched, so no transaction starts.
    if (localContext == null) {
      return false;
    }

    // If there is an active backend transaction that the agent is tracking,
    // and this transaction matches
    // the one that is being tracked, continue to collect data, only.
    if (monitor.isBackendTransactionActive()) {
      // Note that matchesPendingTransaction may itself start a backend context when it processes a
      // correlation string or exit call.
      if (matchesPendingTransaction(localContext)) {
        if (isDebug) {
          logger.debug(encodedStrings[67]
              + getEntryPointType()
              + "");
        }
        return true;
      } else {
        // A non-matching entry point under a remote caller trace entry is refused, which prevents
        // nesting a new transaction inside a remote call.
        TransactionContext4 pendingCall = monitor.getCallerTraceEntry();
        if (pendingCall != null && pendingCall.isRemoteCall()) {
          if (isDebug) {
            logger.debug(encodedStrings[69]);
          }
          // Disable nesting of remote calls.
          return false;
        }
      }
    }

    if (TransactionMonitorService3.isEarlyExclusionEnabled()) {
      if (isExcluded(localContext, detection.getMatchPointConfig())) {
        return false;
      }
    }

    // Non-local selection; the result must be non-null because collectTransactions dereferences it
    // straight away.
    MatchPointResult matchPointResult = findCustomMatchPoint(localContext, markerIndex, this.monitor,
        detection);
    // A null or empty list means no definition matched and discovery either is disabled, named
    // nothing or was suppressed by the caller trace entry.
    List<BusinessTransaction2> txes = collectTransactions(matchPointResult, localContext, detection,
        discard);
    if (txes == null || txes.isEmpty()) {
      return false;
    } else {
      if (isDebug) {
        logger.debug(encodedStrings[68] + CollectionUtils2.toDisplayString(txes) + "");
      }
      // Nothing starts while the monitor is throttled or the configuration channel is not
      // initialised with the agent enabled; in that case the monitor is marked throttled and false
      // is returned.
      if (!monitor.isThrottled() && this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
        BusinessTransaction2 tx = txes.get(0);
        // Only the first collected transaction is started, and its context becomes the thread's
        // backend context before the null check below.
        monitor.setBackendContext(monitor.startTransaction(tx));

        TransactionContext5 backendContext = monitor.getBackendContext();
        // startTransaction may decline and return null, which this method reports as no
        // transaction.
        if (backendContext == null)
          return false;
        // Every collected transaction, not just the started one, can switch the started context to
        // collect-all, either by the monitor's per-id setting or by the transaction's own flag.
        for (BusinessTransaction2 btx : txes) {
          // Enable all collection for the specific code-paths
          if (monitor.isCollectAll(btx.getId()) || BusinessTransactionUtils.isCollectAll(btx)) {
            backendContext.setCollectAll(true);
          }
          if (_flag != 0) break;
        }
        return true;
      } else {
        monitor.markThrottled();
        return false;
      }
    }
  }

  protected abstract MatchPointMatcher getMatchPointMatcher();

  /**
   * Resolves in a fixed order: an inbound correlation string first, then an in-process exit-call
   * context, then the subclass's entry-point comparison. Only the last avoids starting a new
   * backend context.
   */
  private boolean matchesPendingTransaction(TransactionContext2 localContext) {
    boolean isTrace = logger.isTraceEnabled();
    if (isTrace) {
      logger.trace(encodedStrings[72]
          + ConfigKeys.keyFor(getBusinessTransactionType(), getBusinessTransactionType()));
    }
    TransactionContext3 thrdCtx = this.monitor.getThreadContext();
    String currentName = thrdCtx.getCorrelationString();
    if (currentName != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(encodedStrings[76] + currentName
            + encodedStrings[75]
            + ConfigKeys.keyFor(getBusinessTransactionType(),
                getBusinessTransactionType()));
      }
      // Returns true only if processCorrelationString actually started a backend context.
      return processCorrelationString(currentName);
    } else {
      ExitCallContext exitCallContext = thrdCtx.getExitCall();
      if (exitCallContext != null) {
        if (logger.isDebugEnabled()) {
          logger.debug(encodedStrings[73] + exitCallContext.getDnCookieId()
              + encodedStrings[74] + thrdCtx + "");
        }
        // An exit call handed over within this process starts a backend context through
        // isDiscoveryEnabledFor.
        return isDiscoveryEnabledFor(exitCallContext);
      } else {
        // Otherwise, verify that the entry-point is same.
        return matchesEntryPoint(localContext);
      }
    }
  }

  /**
   * Determines if the currently running business transaction matches its context
   */
  protected abstract boolean matchesEntryPoint(TransactionContext2 localContext);

  /**
   * Excludes in two stages. For servlet and ASP.NET entry points, the request's target class is
   * checked against the configured excluded-class set by exact string equality. After that, each
   * exclude rule is tried with the subclass matcher, and the first rule that matches excludes the
   * request.
   */
  private boolean isExcluded(TransactionContext2 localContext, TransactionMatchPointConfig config) {
    int _flag = AgentFlags.controlFlow;
    if ((getEntryPointType() == TransactionEntryPointType.SERVLET)
        || getEntryPointType() == TransactionEntryPointType.ASP_DOTNET) {
      // Assumes the discovery config is an AgentMatchPointDiscoveryConfig and, for these entry
      // types, that the context is HttpRequestData; other types would raise ClassCastException.
      AgentMatchPointDiscoveryConfig amdc = (AgentMatchPointDiscoveryConfig) config.getDiscoveryConfig();
      Set<String> excludedClasses = amdc.getExcludedClasses();
      if ((excludedClasses != null) && (excludedClasses.size() > 0)
          && excludedClasses.contains(((HttpRequestData) localContext).getTargetClassName()))
        return true;
    }
    // The excludes array must be non-null because it is iterated directly; an empty array excludes
    // nothing.
    ExcludeRule[] excludeRules = config.getDiscoveryConfig().getExcludes();
    for (ExcludeRule er : excludeRules) {
      // The final true argument is passed only for exclusion matching; the name is passed so the
      // matcher can report which rule fired.
      if (getMatchPointMatcher().matches(localContext, er.getMatchPointRule(), er.getName(), true)) {
        if (logger.isDebugEnabled()) {
          logger.debug(encodedStrings[66]
              + er.getName());
        }
        return true;
      }
      if (_flag != 0) break;
    }
    return false;
  }

  /**
   * Selects among the configured custom match-point definitions using the subclass matcher, with
   * local selection off.
   */
  protected MatchPointResult findCustomMatchPoint(TransactionContext2 localContext, int markerIndex,
      TransactionMonitor transactionMonitor, DetectionContext detection) {
    return MatchPointSelector.select(detection.getMatchPointConfig()
        .getCustomMatchPointDefinitionsAsArrayList(), localContext, getMatchPointMatcher(), markerIndex,
        transactionMonitor, false);
  }

  /**
   * Same selection as findCustomMatchPoint but with the last flag set to true, used when only a
   * name is wanted.
   */
  protected MatchPointResult findLocalCustomMatchPoint(TransactionContext2 localContext,
      int markerIndex, TransactionMonitor transactionMonitor, DetectionContext detection) {
    return MatchPointSelector.select(detection.getMatchPointConfig()
        .getCustomMatchPointDefinitionsAsArrayList(), localContext, getMatchPointMatcher(), markerIndex,
        transactionMonitor, true);
  }

  /**
   * Three cases. A null definition set means no custom rule applied, so the discovery scheme names
   * the transaction if discovery is enabled. An empty set means a wildcard rule matched, and the
   * first rendered name is used. Otherwise the first definition's name is used unless the monitor
   * excludes it. Which element counts as first depends on the set's iteration order.
   */
  private String getBusinessTransactionName(MatchPointResult matchPointResult,
      TransactionContext2 localContext, DetectionContext detection) {
    Set<CustomMatchPointDefinition> matchPointDefs = matchPointResult.getMatchedDefinitions();
    if (matchPointDefs == null) {
      if (isDiscoveryEnabled(detection)) {
        return getDiscoveredName(localContext, detection);
      }
      return null;
    }
    if (matchPointDefs.size() == 0) {
      Set<String> wildcardNames = matchPointResult.getRenderedNames();
      if (wildcardNames != null && wildcardNames.size() > 0) {
        return wildcardNames.iterator().next();
      } else {
        return null;
      }
    }
    CustomMatchPointDefinition matchPointDef = matchPointDefs.iterator().next();
    final String name = matchPointDef.getBusinessTransactionName();
    TransactionMonitor monitor = this.monitor;
    // Exclusion is checked against the definition's own entry-point type, which may differ from
    // this discoverer's type.
    return (!monitor.isTransactionExcluded(name, matchPointDef.getEntryPointType())) ? name : null;
  }

  /**
   * Builds the candidate transactions. When definitions matched, each definition's name and then
   * each rendered wildcard name is resolved through getOrCreateTransaction, skipping nulls. When
   * none matched, discovery runs unless the caller trace entry is suppressed. The result stays
   * null rather than empty when nothing resolves, and callers treat both alike.
   */
  private List<BusinessTransaction2> collectTransactions(MatchPointResult matchPointResult,
      TransactionContext2 localContext, DetectionContext detection, boolean discover) {
    int _flag = AgentFlags.controlFlow;
    List<BusinessTransaction2> txes = null;
    BusinessTransaction2 tx;
    if (matchPointResult.getMatchedDefinitions() != null) {
      for (CustomMatchPointDefinition matchPointDef : matchPointResult.getMatchedDefinitions()) {
        if (logger.isDebugEnabled()) {
          logger.debug(encodedStrings[8]
              + matchPointDef.getBusinessTransactionName() + "");
        }
        tx = getOrCreateTransaction(matchPointDef.getBusinessTransactionName(), null, discover);
        if (tx != null) {
          if (txes == null) {
            txes = new ArrayList<BusinessTransaction2>();
          }
          txes.add(tx);
        }
        if (_flag != 0) break;
      }
      if (matchPointResult.getRenderedNames() != null) {
        for (String txName : matchPointResult.getRenderedNames()) {
          if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[8] + txName + "");
          }
          tx = getOrCreateTransaction(txName, null, discover);
          if (tx != null) {
            if (txes == null) {
              txes = new ArrayList<BusinessTransaction2>();
            }
            txes.add(tx);
          }
          if (_flag != 0) break;
        }
      }
    } else if ((monitor.getCallerTraceEntry() == null) || (!monitor.getCallerTraceEntry().isSuppressed())) {
      if (isDiscoveryEnabled(detection)) {
        if (logger.isTraceEnabled()) {
          logger.trace(encodedStrings[6]);
        }
        tx = discoverNamedTransaction(localContext, detection, discover);
        if (tx != null) {
          if (txes == null) {
            txes = new ArrayList<BusinessTransaction2>();
          }
          txes.add(tx);
        }
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace(getEntryPointType() + encodedStrings[7]);
        }
        // Returns null when discovery is disabled for this configuration.
        return txes;
      }
    }
    // Transactions without a custom match point inherit the selector's final definition. An
    // agent-local definition instead clears the match rule on the transaction's definition, so an
    // agent-only rule is never attached as the transaction's match point.
    if (txes != null) {
      for (BusinessTransaction2 txn : txes) {
        if (txn.getCustomMatchPoint() == null) {
          if (matchPointResult.getDefinition() != null) {
            CustomMatchPointDefinition finalMatch = matchPointResult.getDefinition();
            if (finalMatch.isLocalToAgent()) {
              txn.getDefinition().setMatchRule(null);
            } else {
              txn.setCustomMatchPoint(finalMatch);
            }
          }
        }
        if (_flag != 0) break;
      }
    }
    return txes;
  }

  /**
   * Returns true if discovery is enabled for the given configuration wrapper.
   */
  protected boolean isDiscoveryEnabled(DetectionContext wrapper) {
    // Reads the enabled flag from the detection's discovery config; every link in the chain must
    // be non-null.
    return wrapper.getMatchPointConfig().getDiscoveryConfig().isEnabled();
  }

  public TransactionMonitor getMonitor() {
    return this.monitor;
  }

  /**
   * Passes the discovery naming config, so getOrCreateTransaction treats the name as coming from a
   * naming config rather than as a deferred candidate whenever that config is non-null.
   */
  protected BusinessTransaction2 discoverNamedTransaction(TransactionContext2 localContext,
      DetectionContext detection, boolean btDiscover) {
    BusinessTransaction2 tx = null;
    String name = getDiscoveredName(localContext, detection);
    if (null != name) {
      tx = getOrCreateTransaction(name, detection.getMatchPointConfig().getDiscoveryConfig().getNamingConfig(),
          btDiscover);
    }
    return tx;
  }

  /**
   * Discover the Transaction Name for this type of transaction
   */
  protected String getDiscoveredName(TransactionContext2 localContext, DetectionContext detection) {
    // Mirrors the early-exclusion check in the callers: exclusion runs here only when it did not
    // run earlier.
    if (!TransactionMonitorService3.isEarlyExclusionEnabled()) {
      if (isExcluded(localContext, detection.getMatchPointConfig()))
        return null;
    }

    if (isDiscoveryEnabled(detection)) {
      final String discoveredName = applyNamingScheme(localContext, detection);
      if (logger.isDebugEnabled()) {
        logger.debug(encodedStrings[9] + discoveredName);
      }
      // Caps names: anything longer than 100 characters is cut to its first 99. For example, a
      // 150-character name becomes 99 characters, while a name of exactly 100 characters is kept
      // whole.
      final String retname = (discoveredName != null && discoveredName.length() > 100) ? discoveredName
          .substring(0, 99) : discoveredName;
      return retname;
    }
    return null;
  }

  /**
   * Apply the discovery naming scheme for this type of transaction
   */
  protected String applyNamingScheme(TransactionContext2 localContext, DetectionContext wrapper) {
    // Resolves the name with the configured scheme and its properties converted to a map; without
    // a scheme, null is returned and no transaction is discovered.
    final MatchPointDiscoveryConfig discoveryConfig = wrapper.getMatchPointConfig().getDiscoveryConfig();
    NamingScheme discoveryScheme = (NamingScheme) discoveryConfig.getNamingScheme();
    return discoveryScheme != null ? discoveryScheme.resolveName(localContext,
        NameValuePair.convertNameValuePairsToMap(discoveryConfig.getNamingSchemeProperties())) : null;
  }

  /**
   * Unlike applyNamingScheme, looks up the scheme by type in the entry-point handler's
   * configuration. When the naming config has no properties, an empty map is passed, so
   * resolveName always receives a map.
   */
  public String applyNamingConfig(TransactionContext2 localContext,
      DiscoveryNamingConfig namingConfig, EntryPointHandler entryPointHandler) {
    final NamingScheme discoveryScheme = entryPointHandler
        .getConfig().getNamingScheme(namingConfig.getNamingSchemeType());
    if (discoveryScheme != null) {
      Map schemeProps = (namingConfig.getProperties() != null) ? NameValuePair
          .convertNameValuePairsToMap(namingConfig.getProperties()) : null;
      if (schemeProps == null) {
        schemeProps = new HashMap<>();
      }
      return discoveryScheme.resolveName(localContext, schemeProps);
    }
    return null;
  }

  /**
   * @param tname
   *          - the name of the transaction.
   */
  public BusinessTransaction2 getOrCreateTransaction(String tname, DiscoveryNamingConfig namingConfig,
      boolean btDiscover) {
    // Try to fetch first.
    final BusinessTransactionRegistry transactionRegistry = this.monitor.getTransactionRegistry();
    // An existing registry entry is returned as is, before exclusion or limit checks, so a name
    // registered earlier keeps working even after an exclusion is added.
    BusinessTransaction2 fetched = transactionRegistry.getOrCreateTransaction(tname, getEntryPointType(),
        namingConfig);
    if (fetched != null) {
      return fetched;
    } else {
      // A null naming config marks the name as a deferred candidate, which is promoted at the next
      // registry refresh through markNameDiscovered.
      final boolean allowConfigs = namingConfig == null;
      final TransactionMonitor monitor = this.monitor;
      // Excluded names create nothing and return null, so the caller drops them.
      if (monitor.isTransactionExcluded(tname, getEntryPointType())) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format(encodedStrings[3], tname, getEntryPointType()));
        }
        return null;
      }
      // check the count of custom and discovered transactions against the maximum
      boolean overflowLimit = (transactionRegistry.getDiscoveredCount() + transactionRegistry.getCandidateCount()) >= monitor
          .getMaxTransactions();
      // Don't add any new transactions if we've already reached our limit.
      if (overflowLimit || monitor.isBusinessTransactionLimitReached()) {
        // Overflow path, taken when discovered plus candidate counts reach the maximum or the
        // monitor reports its limit. For example, 195 discovered plus 5 candidates against a
        // maximum of 200 gives 200 >= 200, so no new entry is registered.
        if (logger.isDebugEnabled()) {
          logger.debug(encodedStrings[1] + tname + "");
          if (overflowLimit) {
            logger.debug(encodedStrings[0]
                + TransactionMonitorService3.getLongTimer() + encodedStrings[5]
                + encodedStrings[4]);
            if (AgentFlags.controlFlow != 0) {
              logger.debug(encodedStrings[2]);
            }
          } else {
            logger.debug(encodedStrings[2]);
          }
        }
        // The name is still recorded with the discovery tracker, and the metrics tracker resolves
        // whatever transaction it keeps for this name. If that is null, the monitor is throttled
        // and the caller gets null.
        monitor.getDiscoveryTracker().markDiscovered(tname, getEntryPointType(), allowConfigs);
        BusinessTransaction2 overflowBt = monitor.getMetricsTracker().resolveBusinessTransaction(tname,
            getBusinessTransactionType(), btDiscover);
        if (overflowBt == null) {
          monitor.markThrottled();
        }
        return overflowBt;
      } else if (allowConfigs) {
        BusinessTransaction2 metricOwned = transactionRegistry.getOrCreateNamedDeferred(tname, null,
            getEntryPointType(), getBusinessTransactionType(), monitor.getMetricsTracker(),
            TransactionMonitorService3.getComponentId());
        markNameDiscovered(tname, allowConfigs);
        return metricOwned;
      } else if (btDiscover) {
        BusinessTransaction2 metricOwned = transactionRegistry.getOrCreateNamed(tname, namingConfig,
            getEntryPointType(), getBusinessTransactionType(), monitor.getMetricsTracker(),
            TransactionMonitorService3.getComponentId());
        markNameDiscovered(tname, allowConfigs);
        return metricOwned;
      } else {
        BusinessTransaction2 metricOwned = transactionRegistry.getOrCreateCustom(tname,
            getEntryPointType(), getBusinessTransactionType(),
            TransactionMonitorService3.getTransactionMonitor().getMetricsTracker(),
            TransactionMonitorService3.getComponentId());
        markNameDiscovered(tname, allowConfigs);
        return metricOwned;
      }
    }
  }

  /**
   * Every created name is reported to the discovery tracker; only deferred ones, with allowConfigs
   * true, are also queued as candidates in the registry.
   */
  private void markNameDiscovered(String name, boolean allowConfigs) {
    final TransactionMonitor monitor = this.monitor;
    monitor.getDiscoveryTracker().markDiscovered(name, getEntryPointType(), allowConfigs);
    if (allowConfigs) { // The discovered (deferred) candidate is handed on, registered at the next refresh
      monitor.getTransactionRegistry().promoteCandidate(
          new TransactionEntryPointInfo(name, getEntryPointType(), TransactionMonitorService3.getComponentId()));
    }
  }

  /**
   * @return true if a backend context was started for the exit call. false, otherwise.
   */
  public boolean isDiscoveryEnabledFor(ExitCallContext exitCallContext) {
    // Starts a backend transaction for an exit call handed over inside this process and returns
    // true once it is installed on the monitor. It is refused under a remote caller trace entry,
    // when monitoring is disabled on the call, when the exit-point chain is too heavy, or while
    // throttled.
    if (exitCallContext == null) {
      return false;
    }
    if (logger.isDebugEnabled()) {
      logger.debug(encodedStrings[32] + exitCallContext);
    }
    TransactionMonitor monitor = this.monitor;
    if ((monitor.getCallerTraceEntry() != null) && (monitor.getCallerTraceEntry().isRemoteCall())) {
      logger.debug(encodedStrings[25]);
      return false;
    }
    // A monitoring-disabled call is reported to the monitor as skipped, so it is counted rather
    // than silently dropped.
    if (exitCallContext.isMonitoringDisabled()) {
      logger.debug(encodedStrings[41]);
      TransactionMonitorService3.getTransactionMonitor().skipTransaction(getEntryPointType(),
          getBusinessTransactionType());
      return false;
    }

    // The exit call's correlation id is passed as a one-element list alongside empty host, app, BT
    // and event lists, because no header supplies them here.
    List<String> correlationIds = new ArrayList<String>(1);
    correlationIds.add(String.valueOf(exitCallContext.getCorrelationId()));

    // The exit-point chain is weighed by TransactionDefinitionSet, and chains over its limit are
    // not tracked.
    if (isExitCallListExcluded(exitCallContext.getExitPoints())) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            encodedStrings[24] + CollectionUtils2.toDisplayString(exitCallContext.getExitPoints()));
      }
      return false;
    }

    if (!monitor.isThrottled() && this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
      TransactionContext5 backendContext = monitor.startBackendTransaction(CollectionUtils2.emptyList(),
          CollectionUtils2.emptyList(), CollectionUtils2.emptyList(), CollectionUtils2.emptyList(),
          CollectionUtils2.emptyList(), correlationIds, getBusinessTransactionType(), getEntryPointType(),
          exitCallContext.getExitPoints());

      // startBackendTransaction may return null, in which case nothing is installed on the thread.
      if (backendContext == null)
        return false;
      if (exitCallContext.isSnapshotTriggered()) {
        backendContext.setSnapshotTriggered(true);
      }
      boolean diagnosticMode = exitCallContext.isDiagnosticMode();
      backendContext.setDnCookieId(exitCallContext.getDnCookieId());
      // Assumes the exit-call context is an ExitCallContext2, which carries the async time counter
      // and monitor adapter.
      ExitCallContext2 ec = (ExitCallContext2) exitCallContext;
      // When the new context has a snippet, the async counter and monitor adapter move onto it so
      // asynchronous timing continues under the backend transaction; null values leave the
      // snippet's own values in place.
      ExitCallContext2 parentEc = backendContext.getSnippet();
      if (parentEc != null) {
        AsyncProcessingTimeCounter asyncProcessingTimeCounter = ec.getAsyncProcessingTimeCounter();
        if (asyncProcessingTimeCounter != null) {
          parentEc.setAsyncProcessingTimeCounter(asyncProcessingTimeCounter);
        }
        TransactionMonitorAdapter tma = ec.getMonitorAdapter();
        if (tma != null) {
          parentEc.setMonitorAdapter(tma);
        }
      }

      // Snapshot, diagnostic and transaction data are copied from the exit call so the backend
      // context behaves like the originating one.
      backendContext.setCisePolicyName(exitCallContext.getCisePolicyName());
      backendContext.setSnapshotTime(exitCallContext.getSnapshotTime());
      backendContext.setDiagnosticSession(exitCallContext.isDiagnosticMode());
      backendContext.setTransactionData(exitCallContext.getTransactionData());

      monitor.setBackendContext(backendContext);

      if (logger.isDebugEnabled()) {
        logger.debug(encodedStrings[31] + CallChainBuilder.describe(exitCallContext.getExitPoints()));
        logger.debug(encodedStrings[36] + exitCallContext.getDnCookieId() + "");
        logger.debug(encodedStrings[43] + diagnosticMode + "");
      }
      return true;
    } else {
      monitor.markThrottled();
      return false;
    }

  }

  /**
   * Returns the default only for null or empty text. Any other text yields Boolean.parseBoolean's
   * result, which is true only for "true" in any letter case, so for example "yes" gives false
   * even when the default is true.
   */
  private static boolean parseBooleanProperty(String propName, String txt, boolean defValue,
      Logger logger) {
    if (StringUtils.isEmpty(txt)) {
      return defValue;
    }
    try {
      return Boolean.parseBoolean(txt);
    } catch (Exception ex) {
      logger.warn(encodedStrings[65] + propName + encodedStrings[64] + txt);
      return defValue;
    }
  }

  /**
   * @param correlationString
   * @return true if a backend context was started for the correlation. false, otherwise.
   */
  public boolean processCorrelationString(String correlationString) {
    // Decodes a correlation header and, if every check passes, starts and installs a backend
    // transaction, returning true. The checks run in this order: remote caller trace, monitoring
    // disabled, controller and account GUIDs, application id, missing exit points, correlation
    // threshold, expiry, then exit-call weight. A different application id takes a cross-app path
    // that records data on the thread and returns false.
    boolean active = false;
    if (StringUtils.isEmpty(correlationString))
      return false;

    boolean isDebug = logger.isDebugEnabled();
    if (isDebug) {
      logger.debug(encodedStrings[32] + correlationString);
    }
    TransactionMonitor monitor = this.monitor;
    // As in isDiscoveryEnabledFor, a remote caller trace entry blocks starting a nested
    // transaction.
    if ((monitor.getCallerTraceEntry() != null) && (monitor.getCallerTraceEntry().isRemoteCall())) {
      logger.debug(encodedStrings[25]);
      return false;
    }

    // All header fields below are read from this parsed header by key; absent keys yield null.
    final CorrelationHeader correlationHeader = new CorrelationHeader(correlationString);

    // check if monitoring has been disabled for this transaction.
    boolean disableMonitoring = parseBooleanProperty(encodedStrings[44],
        correlationHeader.get(encodedStrings[44]), false, logger);
    if (disableMonitoring) {
      logger.debug(encodedStrings[41]);
      TransactionMonitorService3.getTransactionMonitor().skipTransaction(getEntryPointType(),
          getBusinessTransactionType());
      return false;
    }

    // confirm that the controller guid matches.
    final String incomingControllerGuid = correlationHeader
        .get(encodedStrings[37]);
    final String incomingAccountGuid = correlationHeader
        .get(encodedStrings[39]);
    String incomingAppID = correlationHeader.get(encodedStrings[28]);
    final String localAppID = monitor.getConfigurationChannel()
        .getApplicationID();
    final String callerNodeID = correlationHeader
        .get(encodedStrings[42]);
    // Node ids, exit points and the sync flag are parsed before the identity checks because both
    // the cross-app path and the normal path need them.
    List<String> lNodeId = splitList(callerNodeID);
    List<ExitPointDescriptor> lcc = parseExitPoints(correlationHeader);
    boolean isSyncCall = StringUtils.parseBoolean(correlationHeader.get(encodedStrings[55]), false);

    final IConfigurationChannel cf = monitor.getConfigurationChannel();
    // Without a configuration channel, the controller and account checks are skipped entirely.
    if (cf != null) {
      final String guid = cf.getControllerGUID();
      // A mismatch is declared only when both the incoming and the local GUID are non-empty and
      // differ; either side missing means the call is accepted.
      if ((incomingControllerGuid != null) && (incomingControllerGuid.length() > 0)) {
        if (guid != null && guid.length() > 0 && !incomingControllerGuid.equals(guid)) {
          String errStr = String.format(
              encodedStrings[27], cf.getControllerGUID(),
              incomingControllerGuid);
          // The controller warning event is sent at most once per incoming GUID, while the debug
          // log is written every time.
          sendControllerMismatchWarning(incomingControllerGuid, errStr);
          logger.debug(errStr);
          return false;
        }
      }

      final String accountGUID = cf.getAccountGUID();
      if ((incomingAccountGuid != null) && (incomingAccountGuid.length() > 0)) {
        // Same rule for account GUIDs: both must be non-empty and different to reject the call.
        if (accountGUID != null && accountGUID.length() > 0 && !incomingAccountGuid.equals(accountGUID)) {
          String errStr = String.format(
              encodedStrings[47], cf.getAccountGUID(),
              incomingAccountGuid);
          sendAccountMismatchWarning(incomingControllerGuid, errStr);
          logger.debug(errStr);
          return false;
        }
      }
    }

    // A missing application id on either side is only logged as an error; processing continues as
    // if the call came from the same application.
    if (incomingAppID == null || localAppID == null) {
      logger.error(encodedStrings[56] + correlationString
          + encodedStrings[19] + encodedStrings[35]
          + localAppID + encodedStrings[30] + incomingAppID + "");
    } else if (!incomingAppID.equals(localAppID)) {
      final boolean debugEnabled = logger.isDebugEnabled();
      if (debugEnabled) {
        logger.debug(encodedStrings[21] + localAppID
            + encodedStrings[30] + incomingAppID + "");
      }
      // Cross-app handling requires an account GUID in the header and cross-app correlation to be
      // enabled; otherwise the call simply returns false.
      if ((incomingAccountGuid != null) && (TransactionMonitorService3.isCrossAppCorrelationEnabled())) {
        if (lcc.size() > 0) {
          // The last exit point in the chain describes the hop into this application.
          ExitPointDescriptor cc = lcc.get(lcc.size() - 1);
          String acName = cc.getApplicationName();
          String fAcName = null;
          if (acName.startsWith("")) {
            fAcName = acName.substring(
                "".length());
            acName = null;
          }
          addCrossAppBreadCrumb(incomingAppID, cc, correlationHeader, cf, isSyncCall);
          TransactionExitPointType exType = cc.getExitPointType();
          // JMS, .NET messaging and RabbitMQ hops count as asynchronous messaging and are never
          // blacklisted here.
          boolean isMSG_AA = (exType == TransactionExitPointType.JMS) || (exType == TransactionExitPointType.DOTNETMessaging) || (exType == TransactionExitPointType.RABBITMQ);
          // For non-sync, non-messaging hops carrying an originating BT id, that id is blacklisted
          // once. The blacklist notifications fire only when blacklist reports a change, so
          // concurrent callers do not repeat them.
          if (!isSyncCall && !isMSG_AA) {
            final String originBTID = correlationHeader.get(encodedStrings[11]);
            if (originBTID != null) {
              if (StringUtils.startsWith(acName, (CharSequence) encodedStrings[58])
                  || !StringUtils.areEqual(fAcName, localAppID)) {
                // The originating BT id must be numeric; Long.parseLong throws
                // NumberFormatException otherwise.
                final ComponentDescriptor d = new ComponentDescriptor(
                    Long.parseLong(originBTID));
                if (!this.exitCallBlacklist.isBlacklisted(d)) {
                  final boolean changed = this.exitCallBlacklist.blacklist(d);
                  if (changed) {
                    logger.info(String.format(
                        encodedStrings[54],
                        acName, fAcName, localAppID,
                        d));
                    this.exitCallBlacklist.releaseId(d.getId());
                    this.exitCallBlacklist.notifyBlacklisted(d);
                  }
                }
              }
            }
          }
        }
        // Cookie id, policy name and diagnostic mode go onto the thread context, not a backend
        // context, so later code on this thread can still use them even though this method returns
        // false.
        TransactionContext3 ctx = monitor.getThreadContext();

        final String dnCookieId = correlationHeader.get(encodedStrings[22]);
        if (dnCookieId != null) {
          ctx.setDnCookieId(dnCookieId);
          if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                encodedStrings[45], dnCookieId, incomingAppID));
          }
        }

        final String cisePolicyName = correlationHeader.get(encodedStrings[48]);
        if (cisePolicyName != null) {
          ctx.setCisePolicyName(cisePolicyName);
          if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                encodedStrings[18], cisePolicyName,
                incomingAppID));
          }
        }

        final String dmCookie = correlationHeader.get(
            encodedStrings[13]);
        final boolean diagnosticModeEnabled = parseBooleanProperty(encodedStrings[13],
            dmCookie, false, logger);
        ctx.setDiagnosticModeEnabled(diagnosticModeEnabled);
        if (diagnosticModeEnabled && logger.isDebugEnabled()) {
          logger.debug(
              encodedStrings[40]);
        }
      }
      return false;
    }
    // end app id checking

    String hostNames = correlationHeader.get(encodedStrings[51]);
    // Each of these header values is split into a list by StringUtils.splitToList and passed
    // positionally to startBackendTransaction.
    String appNames = correlationHeader.get(encodedStrings[26]);
    String btNames = correlationHeader.get(encodedStrings[20]);
    String eventGuids = correlationHeader.get(
        encodedStrings[17]);
    String corrIDs = correlationHeader.get(encodedStrings[12]);
    String snapTriggered = correlationHeader.get(encodedStrings[16]);
    String correlationThreshold = correlationHeader.get(encodedStrings[34]);

    List<String> lHostNames = splitList(hostNames);
    List<String> lAppNames = splitList(appNames);
    List<String> lBtNames = splitList(btNames);
    List<String> lEvtGuids = splitList(eventGuids);
    List<String> lCorrIDs = splitList(corrIDs);

    String agentId = correlationHeader.get(encodedStrings[49]);
    // A non-empty agent id in the header marks a call that is accepted even without exit points
    // and whose exit points are not registered.
    boolean skipOffConditionalFlags = (!StringUtils.isEmpty(agentId));
    // With no exit points and no agent id, the header cannot be correlated: the whole string is
    // logged, the transaction is counted as skipped, and false is returned.
    final String ec = lcc.size() == 0 && !skipOffConditionalFlags ? correlationString : null;
    if (ec != null) {
      logger.info(encodedStrings[50] + ec
          + encodedStrings[29]);
      monitor.skipTransaction(getEntryPointType(),
          getBusinessTransactionType());
      return false;
    } else {
      // A chain beyond the header's correlation threshold is dropped without starting anything.
      if (monitor.isCorrelationThresholdExceeded(lcc, correlationThreshold)) {
        return false;
      }
      // Only asynchronous hops without an agent id register their exit points with
      // ExitCallSupport.
      if (!isSyncCall && !skipOffConditionalFlags)
        ExitCallSupport.registerExitPoints(lcc);
    }

    // see if this call has expired.
    if (isExpiredCorrelation(correlationHeader)) {
      // An expired correlation is counted as a skipped transaction rather than started late.
      if (logger.isDebugEnabled()) {
        logger.debug(encodedStrings[46] + CollectionUtils2.toDisplayString(lcc));
      }

      monitor.skipTransaction(getEntryPointType(),
          getBusinessTransactionType());
      return false;
    }

    // Chains over the weight limit are dropped without marking the transaction as skipped, unlike
    // the expiry case.
    if (isExitCallListExcluded(lcc)) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            encodedStrings[24] + CollectionUtils2.toDisplayString(lcc));
      }
      return false;
    }

    // When the header names an agent, it is recorded in the exit-point chain before the backend
    // transaction is started with that chain.
    if (skipOffConditionalFlags) {
      addExitPoint(lcc, agentId);
    }

    // As in discoverTransaction, nothing starts while throttled or when the agent is not
    // initialised and enabled; that case marks the monitor throttled.
    if (!monitor.isThrottled() && monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
      TransactionContext5 ctx = monitor.startBackendTransaction(lHostNames,
          lAppNames, lBtNames, lEvtGuids, lCorrIDs, lNodeId,
          getBusinessTransactionType(), getEntryPointType(), lcc);

      // A null context from the monitor means no transaction and leaves the thread unchanged.
      if (ctx == null)
        return false;
      ctx.setSynchronous(isSyncCall);
      // The snapshot flag is set only for the exact lowercase string "true"; "TRUE" does not
      // trigger it.
      if ((snapTriggered != null) && Boolean.TRUE.toString().equals(snapTriggered)) {
        ctx.setSnapshotTriggered(true);
      }
      String useRCA = correlationHeader.get(encodedStrings[57]);
      // Root-cause-analysis use is set only when the header carries the key, so an absent key
      // leaves the context's default.
      if (useRCA != null) {
        ctx.setUseRca(StringUtils.parseBoolean(useRCA, false));
      }

      String dn = correlationHeader.get(encodedStrings[22]);
      final String dmCookie = correlationHeader.get(
          encodedStrings[13]);
      boolean diagnosticModeEnabled = parseBooleanProperty(encodedStrings[13],
          dmCookie, false, logger);

      final String conditionalSnapshot = correlationHeader.get(
          encodedStrings[23]);
      boolean snapTaken = parseBooleanProperty(encodedStrings[23],
          conditionalSnapshot, false, logger);

      final String errorSnapshot = correlationHeader.get(
          encodedStrings[33]);
      boolean isErrorSnapshot = parseBooleanProperty(encodedStrings[33],
          errorSnapshot, false, logger);

      final String oSnapTime = correlationHeader.get(
          encodedStrings[15]);
      // An absent snapshot time leaves the context's existing value; the cookie id and policy
      // name, by contrast, are always overwritten, possibly with null.
      if (oSnapTime != null) {
        ctx.setSnapshotTime(oSnapTime);
      }
      ctx.setDnCookieId(dn);

      ctx.setCisePolicyName(correlationHeader.get(encodedStrings[48]));
      ctx.setCorrelationHeader(correlationString);

      // With tracking off, the dynamic configurator adjusts the new context using the diagnostic
      // cookie id.
      if (!isTrackingEnabled()) {
        TransactionMonitorService3.getTransactionMonitor().getDynamicConfigurator().apply(ctx, dn);
      }

      if (isDebug) {
        logger.debug(encodedStrings[14]
            + correlationHeader.get(encodedStrings[15]));
      }
      if (diagnosticModeEnabled) {
        ctx.setDiagnosticSession(true);
      }

      // Conditional and error snapshot flags from the header take effect only when DiagnosticMode
      // is globally enabled.
      if (DiagnosticMode.enabled) {
        if (snapTaken) {
          if (isDebug) {
            logger.debug(
                encodedStrings[53] + ctx.toString());
          }
          ctx.setConditionalSnapshot(true);
        }

        if (isErrorSnapshot) {
          if (isDebug) {
            logger.debug(
                encodedStrings[52] + ctx.toString());
          }
          ctx.setErrorSnapshot(true);
        }
      }
      // Installing the context on the monitor is the last step, so a context rejected earlier is
      // never visible on the thread.
      monitor.setBackendContext(ctx);

      active = true;
      if (isDebug) {
        logger.debug(encodedStrings[38]
            + hostNames + "" + callerNodeID + "");
        logger.debug(encodedStrings[31]
            + CallChainBuilder.describe(lcc));
        logger.debug(encodedStrings[36] + dn + "");
        logger.debug(encodedStrings[43] + diagnosticModeEnabled
            + "");
      }
      return active;
    } else {
      monitor.markThrottled();
      return false;
    }
  }

  /**
   * Only the first mismatch seen for each incoming GUID raises an agent event; later ones are only
   * logged by the caller.
   */
  private void sendControllerMismatchWarning(final String incomingControllerGuid,
      final String errStr) {
    if (!warnedControllerNames.contains(incomingControllerGuid)) {
      CollectionUtils2.add(warnedControllerNames, incomingControllerGuid);
      sendAgentEvent(errStr);
    }
  }

  /**
   * Deduplicates account-mismatch events by the key passed in, using its own static set.
   */
  private void sendAccountMismatchWarning(final String incomingAccountGuid, final String errStr) {
    if (!warnedSubscriptionNames.contains(incomingAccountGuid)) {
      CollectionUtils2.add(warnedSubscriptionNames, incomingAccountGuid);
      sendAgentEvent(errStr);
    }
  }

  /**
   * Builds a WARN-severity agent event stamped with the current clock time and sends it through
   * the scheduler from AgentConfiguration with the monitor's service context.
   */
  private void sendAgentEvent(final String errStr) {
    AgentEventData data = new AgentEventData(Clock.now(), NotificationSeverity.WARN,
        EventType.AGENT_EVENT, null, errStr);
    data.setSubType(encodedStrings[10]);
    EnvironmentInfo sink = AgentConfiguration.getScheduler();
    new AgentEventSender(data, this.monitor.getServiceContext(), sink).send();
  }

  /**
   * @return true if the correlation is already expired.
   */
  private boolean isExpiredCorrelation(CorrelationHeader correlationHeader) {
    // A header without this id is never expired; otherwise the id is parsed as a long and the
    // monitor decides expiry.
    String corrIDs = correlationHeader.get(encodedStrings[11]);

    if (StringUtils.isEmpty(corrIDs)) {
      return false;
    }

    final long longCorrelationID = StringUtils.parseLong(corrIDs);
    TransactionMonitor monitor = this.monitor;
    return monitor.isCorrelationExpired(longCorrelationID);
  }

  /**
   * Records the calling agent in the exit-point chain, modifying the list in place. An empty or
   * null agent id leaves the chain unchanged.
   */
  private void addExitPoint(List<ExitPointDescriptor> lcc, String exitPointType) {
    int _flag = AgentFlags.controlFlow;
    if (StringUtils.isEmpty(exitPointType)) {
      return;
    }
    List<ExitPointDescriptor> dexList = lcc;
    // An empty chain gets a single descriptor for this component tagged with the agent id.
    if (dexList.isEmpty()) {
      ExitPointDescriptor zeroth = new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(),
          exitPointType);
      dexList.add(zeroth);
      if (_flag == 0) return;
    }
    ExitPointDescriptor lastExitPoint = dexList.get(dexList.size() - 1);
    // An asynchronous last hop takes the agent id as its matching criteria instead of gaining a
    // new descriptor.
    if (lastExitPoint.isAsync()) {
      lastExitPoint.setMatchingCriteria(exitPointType);
      if (_flag == 0) return;
    }
    // Otherwise a descriptor for this component is appended to the end of the chain.
    ExitPointDescriptor serviceExitPoint = new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(),
        exitPointType);
    dexList.add(serviceExitPoint);
  }

  protected boolean isExitCallListExcluded(List<ExitPointDescriptor> lcc) {
    // Subclasses may override this; by default a chain is excluded when it exceeds
    // TransactionDefinitionSet's weight limit.
    return TransactionDefinitionSet.exceedsWeightLimit(lcc);
  }

  /**
   * Rebuilds the exit-point chain from parallel header lists indexed alike: ids, types, optional
   * names and keys. Ids and keys must have equal lengths, or a warning is logged and an empty
   * chain returned. The types list must be at least as long as the ids list, and when names are
   * present they must be too.
   */
  protected List<ExitPointDescriptor> parseExitPoints(CorrelationHeader correlationHeader) {
    int _flag = AgentFlags.controlFlow;
    List<ExitPointDescriptor> exList = new CompatList();
    List<String> exitCallIds = splitList(correlationHeader.get(encodedStrings[61]));
    List<String> exitCallTypes = splitList(correlationHeader.get(encodedStrings[81]));
    List<String> exitCallNames = splitList(correlationHeader.get(encodedStrings[78]));
    List<String> exitCallKeys = splitList(correlationHeader.get(
        encodedStrings[63]));
    Map<Integer, String> exitCallCorrelationData = null;
    boolean trackingEnabled = this.isTrackingEnabled();
    // Matching data is parsed only when tracking or exit-call data is enabled, and the same
    // condition is checked again per element below.
    if (trackingEnabled || this.kernelConfig.isExitCallDataEnabled())
      exitCallCorrelationData = parseIndexedMap(correlationHeader.get(encodedStrings[80]));

    if (exitCallIds.size() != exitCallKeys.size()) {
      logger.warn(encodedStrings[79] + StringUtils.join(exitCallIds) + encodedStrings[77] + StringUtils.join(exitCallKeys));
      return exList;
    } else {
      for (int i = 0; i < exitCallIds.size(); i++) {
        TransactionExitPointType exitPointType = ConfigKeys.parseEnum(TransactionExitPointType.class, exitCallTypes.get(i));
        String exitCallId = exitCallIds.get(i);
        String exitCallKey = exitCallKeys.get(i);
        // Without names in the header, the name is derived from the exit-point type.
        String exitCallName = exitCallNames.isEmpty() ? ConfigKeys.keyFor(exitPointType, exitPointType)
            : exitCallNames.get(i);
        ExitPointDescriptor lcc = new ExitPointDescriptor(exitCallId, exitCallKey, exitPointType,
            exitCallName);
        if (this.kernelConfig.isExitCallDataEnabled() || trackingEnabled) {
          // The indexed map is 1-based: element 0 reads key 1, element 1 reads key 2, and so on.
          if (exitCallCorrelationData != null)
            lcc.setMatchingCriteria(exitCallCorrelationData.get(Integer.valueOf(i + 1)));
        }
        exList.add(lcc);
        if (_flag != 0) break;
      }
    }
    boolean sync = StringUtils.parseBoolean(correlationHeader.get(encodedStrings[55]),
        false);
    // For a synchronous call, one more descriptor is appended from the last type, name and key
    // together with this component's id. The header must then carry at least one type and one key,
    // or the get at index size minus one fails.
    if (sync) {
      final String exitCallType = exitCallTypes.get(exitCallTypes.size() - 1);
      final TransactionExitPointType exitPointType = ConfigKeys.parseEnum(TransactionExitPointType.class, exitCallType);
      String exitCallName = null;
      if (exitCallNames.isEmpty()) {
        exitCallName = exitCallType;
      } else {
        exitCallName = exitCallNames.get(exitCallNames.size() - 1);
      }
      final String exitCallKey = exitCallKeys.get(exitCallKeys.size() - 1);
      final String exitCallId = TransactionMonitorService3.getComponentIdString();
      ExitPointDescriptor exDesc = new ExitPointDescriptor(exitCallKey, exitCallId, exitPointType,
          exitCallName);
      exList.add(exDesc);
    }
    return exList;
  }

  public boolean isTrackingEnabled() {
    // Delegates to the service-wide tracking switch; overridable per subclass.
    return TransactionMonitorService3.isTrackingEnabled();
  }

  protected static List<String> splitList(String s) {
    // Splitting and null handling are left to StringUtils.splitToList.
    return StringUtils.splitToList(s);
  }

  private Map<Integer, String> parseIndexedMap(String indexedMapStr) {
    // Parses the header's indexed key-value string into integer-keyed entries used by
    // parseExitPoints.
    return IndexedMapParser.parse(indexedMapStr);
  }

  public void registerListener(TransactionEntryPointInfo transactionEntryPointInfo) {
    // Registration and removal both go straight to the shared registry, so a listener added by one
    // discoverer can be removed by another.
    this.monitor.getTransactionRegistry().addEntryPointListener(transactionEntryPointInfo);
  }

  public void unregisterListener(TransactionEntryPointInfo transactionEntryPointInfo) {
    this.monitor.getTransactionRegistry().removeEntryPointListener(transactionEntryPointInfo);
  }

  /**
   * Records on the thread a breadcrumb linking this tier to the calling application, once per
   * thread context: an existing breadcrumb is never replaced. The controller must be at least
   * minVersion41, or at least minVersionAsync for messaging-style calls. The header must supply
   * exit-call keys, transaction-data ids and a non-empty origin node id. For example, a 4.0.5
   * controller qualifies for a JMS hop but not for a plain synchronous one.
   */
  public static void addCrossAppBreadCrumb(String originAppId, ExitPointDescriptor cc, CorrelationHeader correlationHeader,
      IConfigurationChannel cCF, boolean isSynchronous) {
    int _flag = AgentFlags.controlFlow;
    TransactionMonitor sc = TransactionMonitorService3.getTransactionMonitor();
    TransactionContext3 ctx = sc.getThreadContext();
    if (ctx.getCrossAppBreadCrumb() == null) {
      final Version controllerVersion = cCF.getControllerVersion();
      final TransactionExitPointType exType = cc.getExitPointType();
      final List<String> exitCallKeys = splitList(correlationHeader.get(
          encodedStrings[63]));
      if (exitCallKeys.size() > 0) {
        final String lastKey = exitCallKeys.get(exitCallKeys.size() - 1);
        // Messaging-style means either a JMS, .NET messaging or RabbitMQ hop, or a synchronous
        // call whose last key starts and ends with the markers from the string table.
        final boolean isMSG_AA = ((isSynchronous && lastKey.startsWith(encodedStrings[58])
            && lastKey.endsWith(
                encodedStrings[62])) || (exType == TransactionExitPointType.JMS)
            || (exType == TransactionExitPointType.DOTNETMessaging) || (exType == TransactionExitPointType.RABBITMQ));
        // A null controller version never qualifies, so no breadcrumb is stored.
        if ((controllerVersion != null) && (controllerVersion.isAtLeast(minVersion41)
            || (isMSG_AA && controllerVersion.isAtLeast(minVersionAsync)))) {
          final List<String> txDataIds = splitList(correlationHeader.get(
              encodedStrings[61]));
          if (txDataIds.size() > 0) {
            final String lastTxDataId = txDataIds.get(txDataIds.size() - 1);
            final String originNodeId = correlationHeader.get(encodedStrings[42]);
            if ((originNodeId != null) && (!originNodeId.equals(""))) {
              String originBTId;
              // Messaging-style hops are recorded as ASYNC and all others as SYNC.
              CrossAppBreadCrumb.CallType callType = isMSG_AA ? CrossAppBreadCrumb.CallType.ASYNC
                  : CrossAppBreadCrumb.CallType.SYNC;
              // When the last key carries the markers, the key serves as the originating BT id;
              // otherwise the id comes from the header.
              if (lastKey.startsWith(encodedStrings[58]) && lastKey.endsWith(
                  encodedStrings[62])) {
                originBTId = lastKey;
                if (_flag != 0) {
                  originBTId = correlationHeader.get(encodedStrings[11]);
                }
              } else {
                originBTId = correlationHeader.get(encodedStrings[11]);
              }
              CrossAppBreadCrumb cb = new CrossAppBreadCrumb(originAppId,
                  originBTId, exType, cc.getDisplayName(), lastTxDataId, originNodeId,
                  cCF.getComponentIDString(), callType);
              ctx.setCrossAppBreadCrumb(cb);
              if (logger.isDebugEnabled()) {
                logger.debug(String
                    .format(
                        encodedStrings[59],
                        cb));
              }
              if (_flag == 0) return;
            }
            // Reached when a breadcrumb could not be built although keys and transaction-data ids
            // were present, for example when the origin node id is missing.
            logger.warn(
                encodedStrings[60]);
          }
        }
      }
    }
  }

  /**
   * Returns the characters of str; only a one-character input is altered, by XOR with 0x1e.
   */
  private static char[] xor(String str) {
    char[] c = str.toCharArray();
    int xorByte = 0x1e;
    if (c.length == 1) {
      c[0] ^= xorByte;
    }
    return c;
  }

  /**
   * XORs each character in place with a key chosen by position modulo five and returns the
   * interned result, so the passed array is modified.
   */
  private static String decode(char[] encrypted) {
    int len = encrypted.length;
    char[] c = encrypted;
    for (int i = 0; i < len; ++i) {
      int j = i % 5;
      int xorByte = 30;
      switch (j) {
        case 0:
          xorByte = 45;
          break;
        case 1:
          xorByte = 2;
          break;
        case 2:
          xorByte = 61;
          break;
        case 3:
          xorByte = 57;
          break;
        default:
          break;
      }
      char x = c[i];
      c[i] = (char) (x ^ xorByte);
    }
    return new String(c).intern();
  }
}
