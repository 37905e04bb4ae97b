/*
 * Configures bytecode instrumentation for transaction monitoring from XML service configuration
 * and from runtime service properties. XML arrives through onConfigChanged and loadXmlConfig and
 * is only stored. reload later turns it into a TransactionDefinitionSet through
 * parseTransactionDefinitions, and registerInterceptors commits that set's bindings to
 * activeRegistration. A separate pendingRegistration always receives the same four fixed bindings
 * from rebuildRules. One CallLimits object is shared by every parsed binding and is kept current
 * by the observer callback, and the static methods at the end build transaction names for the
 * interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallLimits;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.SplitValueResolver;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a service property listener through servicePropertyChanged and as an Observer of
 * TransactionMonitorService3 through update. Either initWithConfig or reload must run before
 * refresh, forceRefresh or reset, because those two methods create both instrumentation sessions.
 */
public class CallArgumentCapture implements ServicePropertyListener, Observer, TransactionDataEntry {

  private static final Logger LOG;
  private static final String CONFIGURED_ENTRY_TYPE;
  private static final String CONFIGURED_ENTRY_NAME;
  /**
   * Session carrying the bindings of transactionConfig; initWithConfig and reload replace it, and
   * each registerInterceptors call fills it again between begin and commit.
   */
  private InstrumentationSession activeRegistration;
  /**
   * Session holding only the four fixed bindings added by rebuildRules.
   */
  private InstrumentationSession pendingRegistration;
  /**
   * XML element stored by loadXmlConfig; parseConfig consumes it and sets it back to null, so the
   * same element is parsed at most once.
   */
  private Element configElement;
  private TransactionDefinitionSet transactionConfig;
  private InstrumentationContext bciContext;
  /**
   * Startup flag from the last reload, passed into the TransactionDefinitionSet built by
   * parseConfig.
   */
  private boolean startupFlag;
  private boolean pendingFlag;
  /**
   * Single CallLimits instance handed to every binding built in parseTransactionDefinitions;
   * update changes it in place, so those bindings pick up new limits without a rebuild.
   */
  private final CallLimits snapshotHolder;
  /**
   * Lookup table filled once in the static block and read by index throughout the class.
   */
  private static final String[] STRINGS;

  static {
    // Every constant is produced by toChars followed by decode at class load; LOG is assigned
    // last, after all table entries.
    String[] strings = new String[40];
    CONFIGURED_ENTRY_TYPE = decode(toChars(""));
    CONFIGURED_ENTRY_NAME = decode(toChars(""));
    strings[0] = decode(toChars(""));
    strings[1] = decode(toChars(""));
    strings[2] = decode(toChars(""));
    strings[3] = decode(toChars(""));
    strings[4] = decode(toChars(""));
    strings[5] = decode(toChars(""));
    strings[6] = decode(toChars(""));
    strings[7] = decode(toChars(""));
    strings[8] = decode(toChars(""));
    strings[9] = decode(toChars(""));
    strings[10] = decode(toChars(""));
    strings[11] = decode(toChars(""));
    strings[12] = decode(toChars(""));
    strings[13] = decode(toChars(""));
    strings[14] = decode(toChars(""));
    strings[15] = decode(toChars(""));
    strings[16] = decode(toChars(""));
    strings[17] = decode(toChars(""));
    strings[18] = decode(toChars(""));
    strings[19] = decode(toChars(""));
    strings[20] = decode(toChars(""));
    strings[21] = decode(toChars(""));
    strings[22] = decode(toChars(""));
    strings[23] = decode(toChars(""));
    strings[24] = decode(toChars(""));
    strings[25] = decode(toChars(""));
    strings[26] = decode(toChars(""));
    strings[27] = decode(toChars(""));
    strings[28] = decode(toChars(""));
    strings[29] = decode(toChars(""));
    strings[30] = decode(toChars(""));
    strings[31] = decode(toChars(""));
    strings[32] = decode(toChars(""));
    strings[33] = decode(toChars(""));
    strings[34] = decode(toChars(""));
    strings[35] = decode(toChars(""));
    strings[36] = decode(toChars(""));
    strings[37] = decode(toChars(""));
    strings[38] = decode(toChars(""));
    strings[39] = decode(toChars(""));
    STRINGS = strings;
    LOG = Logger.getLogger(decode(toChars("")));
  }

  /**
   * Registers the four interceptor instances with the fast registry so later bindings that name
   * their classes have instances behind them; the call limits are read once from
   * TransactionMonitorService3 here and refreshed later by update.
   */
  public CallArgumentCapture() {
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EntryInterceptor2());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitorInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackIdentifier());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackInterceptor());

    this.snapshotHolder = new CallLimits(TransactionMonitorService3.getMaxCallGraphDepth(), TransactionMonitorService3.getMaxExitCalls());
  }

  /**
   * The arguments are not used; the only effect is the subscription that makes
   * TransactionMonitorService3 call update.
   */
  public void initialize(ConfigData configData, IConfigManager manager) {
    TransactionMonitorService3.addObserver(this);
  }

  /**
   * Copies the current depth and exit-call limits into the shared CallLimits instead of replacing
   * it, so references already held by bindings stay valid.
   */
  public void update(Observable o, Object arg) {
    snapshotHolder.setMaxCallGraphDepth(TransactionMonitorService3.getMaxCallGraphDepth());
    snapshotHolder.setMaxExitCalls(TransactionMonitorService3.getMaxExitCalls());
  }

  public TransactionDefinitionSet getTransactionConfig() {
    return this.transactionConfig;
  }

  /**
   * Order matters: refresh reads activeRegistration, so that session is created first, and
   * pendingRegistration is created just before rebuildRules fills it.
   */
  public void initWithConfig(TransactionDefinitionSet config, InstrumentationContext context) {
    this.transactionConfig = config;
    this.bciContext = context;
    this.activeRegistration = new InstrumentationSession(LOG, context);
    this.refresh();
    this.pendingRegistration = new InstrumentationSession(LOG, context);
    this.rebuildRules();
  }

  /**
   * A fresh activeRegistration is created on every call. It only receives bindings when XML is
   * waiting in configElement, because parseConfig then calls refresh; otherwise the earlier
   * transactionConfig is kept but stays uncommitted until refresh or forceRefresh runs.
   */
  public void reload(InstrumentationContext context, boolean startup) {
    this.bciContext = context;
    this.startupFlag = startup;
    this.activeRegistration = new InstrumentationSession(LOG, context);
    if (this.configElement != null) {
      this.parseConfig();
      if (AgentFlags.debugFlag) {
        LOG.error(STRINGS[0]);
      }
    } else {
      LOG.error(STRINGS[0]);
    }

    this.pendingRegistration = new InstrumentationSession(LOG, context);
    this.rebuildRules();
  }

  /**
   * Builds a new TransactionDefinitionSet from the stored element, clears the element and commits
   * the result; with no stored element nothing changes.
   */
  void parseConfig() {
    if (this.configElement != null) {
      this.transactionConfig = this.parseTransactionDefinitions(this.configElement, this.startupFlag);
      this.configElement = null;
      this.refresh();
    }

  }

  public void refresh() {
    this.registerInterceptors(false);
  }

  /**
   * Does nothing while transactionConfig is null. Without force it is also skipped while
   * AgentContext reports instrumentation as deferred. When the set has no matches, begin and
   * commit still run with no bindings added in between.
   */
  public void registerInterceptors(boolean force) {
    int flag = AgentFlags.debugFlag ? 1 : 0;
    if (this.transactionConfig != null && (force || !AgentContext.getInstance().isInstrumentationDeferred())) {
      try {
        this.activeRegistration.begin();
        if (this.transactionConfig.hasMatches()) {
          Iterator iterator = this.transactionConfig.getBindings().iterator();

          do {
            if (!iterator.hasNext()) {
              break;
            }

            InterceptorBinding binding = (InterceptorBinding) iterator.next();
            LOG.info(STRINGS[32] + binding);
            this.activeRegistration.addBinding(binding);
          } while (flag == 0);
        }

        this.activeRegistration.commit();
      } catch (InstrumentationException e) {
        // Instrumentation failures are logged, not rethrown, so callers such as reload go on to
        // build the fixed rules.
        e.log(LOG, this.getClass().getSimpleName() + STRINGS[33]);
      }
    }

  }

  /**
   * Both fixed rule groups are added inside one begin/commit pair on pendingRegistration.
   */
  private void rebuildRules() {
    try {
      this.pendingRegistration.begin();
      this.registerHttpRules();
      this.registerNameRules();
      this.pendingRegistration.commit();
    } catch (InstrumentationException e) {
      e.log(LOG, this.getClass().getSimpleName() + STRINGS[39]);
    }

  }

  /**
   * Both bindings share one disabled ExitCallType with depth 4 and no detail. They use the same
   * first matcher argument and differ only in the EQUALS value, which sends one to
   * SynapseCallbackIdentifier and the other to SynapseCallbackInterceptor.
   */
  private void registerHttpRules() {
    ExitCallType type = new ExitCallType();
    type.setName(STRINGS[3]);
    type.setDepth(4);
    type.setEnabled(false);
    type.setDetail((ExitCallDetail) null);

    MethodMatchRule match1 = new MethodMatchRule(STRINGS[6], new StringMatch(StringMatchType.EQUALS, STRINGS[5]));
    InterceptorBinding binding1 = new InterceptorBinding(match1, SynapseCallbackIdentifier.class);
    binding1.setConfig(type);
    this.pendingRegistration.addBinding(binding1);

    MethodMatchRule match2 = new MethodMatchRule(STRINGS[6], new StringMatch(StringMatchType.EQUALS, STRINGS[4]));
    InterceptorBinding binding2 = new InterceptorBinding(match2, SynapseCallbackInterceptor.class);
    binding2.setConfig(type);
    this.pendingRegistration.addBinding(binding2);
  }

  /**
   * Same layout as registerHttpRules, keyed on CONFIGURED_ENTRY_TYPE and CONFIGURED_ENTRY_NAME and
   * bound to EntryInterceptor2 and TransactionMonitorInterceptor.
   */
  private void registerNameRules() {
    ExitCallType type = new ExitCallType();
    type.setName(STRINGS[2]);
    type.setDepth(4);
    type.setEnabled(false);
    type.setDetail((ExitCallDetail) null);

    MethodMatchRule match1 = new MethodMatchRule(STRINGS[1], new StringMatch(StringMatchType.EQUALS, CONFIGURED_ENTRY_TYPE));
    InterceptorBinding binding1 = new InterceptorBinding(match1, EntryInterceptor2.class);
    binding1.setConfig(type);
    this.pendingRegistration.addBinding(binding1);

    MethodMatchRule match2 = new MethodMatchRule(STRINGS[1], new StringMatch(StringMatchType.EQUALS, CONFIGURED_ENTRY_NAME));
    InterceptorBinding binding2 = new InterceptorBinding(match2, TransactionMonitorInterceptor.class);
    binding2.setConfig(type);
    this.pendingRegistration.addBinding(binding2);
  }

  /**
   * Ignores null data and data without a service config; it only stores XML, and the parsing is
   * left to reload.
   */
  public void onConfigChanged(ConfigData configData) {
    if (configData != null && configData.getServiceConfig() != null) {
      this.loadXmlConfig(configData.getServiceConfig());
    }

  }

  /**
   * Only XML-typed events are read, so any other type leaves an earlier stored element in place.
   */
  void loadXmlConfig(ConfigChangeEvent serviceConfig) {
    if (serviceConfig.getType() == ServiceConfigDataTypes.XML) {
      this.configElement = XmlUtil.getChildElement((Element) serviceConfig.getData(), STRINGS[29]);
    }

  }

  /**
   * Runs a RefreshTask with zero delay on the agent scheduler, so the follow-up refresh happens on
   * a scheduler thread rather than the caller's.
   */
  private void scheduleRefresh() {
    LOG.info(STRINGS[31]);
    AgentConfiguration.getScheduler().schedule(new RefreshTask(this), 0L, AgentTimeUnit.SECONDS);
  }

  /**
   * Each recognised property value is split into a list, and every entry becomes a STARTSWITH
   * match appended to the existing ones; a value naming two prefixes adds two matches. Property
   * names that match neither key leave changed false, and nothing further happens.
   */
  public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
    int flag = AgentFlags.debugFlag ? 1 : 0;
    LOG.info(STRINGS[38] + propertyName + STRINGS[37] + propertyValue + STRINGS[34]
            + AgentContext.getInstance().isInstrumentationDeferred());
    boolean changed = false;
    propertyCheck:
    {
      // The first property feeds type matches; the labelled break then skips the method-match
      // check.
      if (propertyName.equals(STRINGS[35])) {
        List matches = StringUtils.splitToList(propertyValue);
        List matchList = new ArrayList<>(matches.size());

        for (String value : (List<String>) matches) {
          matchList.add(new StringMatch(StringMatchType.STARTSWITH, value));
          if (flag != 0) {
            break;
          }
        }

        // With no parsed config the new matches are dropped, and the following refresh returns
        // early because transactionConfig is null.
        if (this.transactionConfig != null) {
          this.transactionConfig.addTypeMatches(matchList);
        }
        this.refresh();
        changed = true;
        if (flag == 0) {
          break propertyCheck;
        }
      }

      if (propertyName.equals(STRINGS[36])) {
        List matches = StringUtils.splitToList(propertyValue);
        List matchList = new ArrayList<>(matches.size());

        for (String value : (List<String>) matches) {
          matchList.add(new StringMatch(StringMatchType.STARTSWITH, value));
          if (flag != 0) {
            break;
          }
        }

        if (this.transactionConfig != null) {
          this.transactionConfig.addMethodMatches(matchList);
        }
        // Refreshes immediately; the scheduled refresh below is added only when instrumentation is
        // not deferred.
        this.refresh();
        changed = true;
      }
    }

    if (changed && !AgentContext.getInstance().isInstrumentationDeferred()) {
      this.scheduleRefresh();
    }

  }

  /**
   * Builds the class-match and method-match lists from three groups of child elements, creates the
   * definition set from them, and then adds an entry binding and an exit binding for each valid
   * transaction element.
   */
  TransactionDefinitionSet parseTransactionDefinitions(Element element, boolean startup) {
    int flag = AgentFlags.debugFlag ? 1 : 0;
    List classMatches = new ArrayList<>();
    List methodMatches = new ArrayList<>();

    for (Element child : (List<Element>) (List) XmlUtil.getChildElements(element, STRINGS[20])) {
      Map attributes = XmlUtil.getAttributes(child);
      String value = (String) attributes.get(STRINGS[10]);
      if (StringUtils.areEqual(value, (CharSequence) "")) {
        LOG.warn(STRINGS[25] + value);
      }

      // The match type comes from the element's type attribute by name through
      // StringMatchType.valueOf, and the match value comes from the same attribute used for the
      // value checked above.
      classMatches.add(new StringMatch(StringMatchType.valueOf((String) attributes.get(STRINGS[16])), value));
      if (flag != 0) {
        break;
      }
    }

    for (Element child : (List<Element>) (List) XmlUtil.getChildElements(element, STRINGS[24])) {
      Map attributes = XmlUtil.getAttributes(child);
      methodMatches.add(new StringMatch(StringMatchType.valueOf((String) attributes.get(STRINGS[16])),
              (String) attributes.get(STRINGS[10])));
      if (flag != 0) {
        break;
      }
    }

    for (Element child : (List<Element>) (List) XmlUtil.getChildElements(element, STRINGS[22])) {
      Map attributes = XmlUtil.getAttributes(child);
      String[] parts = ((String) attributes.get(STRINGS[10])).split("");
      int length = parts.length;
      int index = 0;
      while (index < length) {
        String part = parts[index].trim();
        if (StringUtils.isNotBlank(part)) {
          methodMatches.add(new StringMatch(StringMatchType.valueOf((String) attributes.get(STRINGS[16])), part));
        }

        index++;
        if (flag != 0) {
          break;
        }
      }

      if (flag != 0) {
        break;
      }
    }

    // Created before the transaction loop so each rule below can take this set's class filter as
    // its parent.
    TransactionDefinitionSet configuredDefinition = new TransactionDefinitionSet(startup, classMatches, methodMatches);

    // Each transaction element supplies a filter type with its pattern, a name pattern, and
    // optional entry and exit child elements.
    for (Element transactionElement : (List<Element>) (List) XmlUtil.getChildElements(element, STRINGS[8])) {
      Element pattern = XmlUtil.getChildElement(transactionElement, STRINGS[9]);
      String filterType = XmlUtil.getAttributes(pattern).get(STRINGS[13]);
      Map filterAttrs = XmlUtil.getAttributes(XmlUtil.getChildElement(pattern, STRINGS[26]));
      String matchType = (String) filterAttrs.get(STRINGS[16]);
      String matchPattern = (String) filterAttrs.get(STRINGS[10]);
      Map nameAttrs = XmlUtil.getAttributes(XmlUtil.getChildElement(
              XmlUtil.getChildElement(transactionElement, STRINGS[12]), STRINGS[26]));
      String nameMatchType = (String) nameAttrs.get(STRINGS[16]);
      String namePattern = (String) nameAttrs.get(STRINGS[10]);
      String entryName = null;
      // Without an entry element the depth stays 4 and the name stays null; with one, an
      // unparseable attribute gives 0 through the parseInt default.
      int detailValue = 4;
      Element entryElement = XmlUtil.getChildElement(transactionElement, STRINGS[15]);
      if (entryElement != null) {
        detailValue = StringUtils.parseInt(entryElement.getAttribute(STRINGS[13]), 0);
        entryName = entryElement.getAttribute(STRINGS[28]);
      }

      String entryType = null;
      // Without an exit element entryType stays null, so no ExitCallDetail is attached below.
      int exitType = 0;
      Element exitElement = XmlUtil.getChildElement(transactionElement, STRINGS[18]);
      if (exitElement != null) {
        exitType = StringUtils.parseInt(exitElement.getAttribute(STRINGS[13]), 0);
        entryType = exitElement.getAttribute(STRINGS[28]);
      } else {
        LOG.info(STRINGS[23]);
      }

      // Extra EQUALS match on CONFIGURED_ENTRY_TYPE, given only to the entry rule as its second
      // argument.
      StringMatch match = new StringMatch(StringMatchType.EQUALS, CONFIGURED_ENTRY_TYPE);
      definitionCheck:
      {
        // All five values must be present; if any is missing, no binding is made and the element
        // is logged as a warning with its XML.
        if (filterType != null && matchType != null && matchPattern != null && nameMatchType != null && namePattern != null) {
          MatchCriteria2 filterCriteria = null;
          MatchCriteria2 entryCriteria = null;
          StringMatch filterMatch = new StringMatch(StringMatchType.valueOf(matchType), matchPattern);
          // The filter type picks one of four rule classes, each built twice: once with the
          // pattern alone for the exit binding and once with the added match for the entry
          // binding. An unrecognised type leaves filterCriteria null and leads to the warning
          // below.
          if (filterType.equals(STRINGS[27])) {
            filterCriteria = new MethodMatchRule(filterMatch);
            entryCriteria = new MethodMatchRule(filterMatch, match);
          } else if (filterType.equals(STRINGS[11])) {
            filterCriteria = new ClassMatchRule2(filterMatch);
            entryCriteria = new ClassMatchRule2(filterMatch, match);
          } else if (filterType.equals(STRINGS[7])) {
            filterCriteria = new ClassMatchRule3(filterMatch);
            entryCriteria = new ClassMatchRule3(filterMatch, match);
          } else if (filterType.equals(STRINGS[14])) {
            filterCriteria = new SuffixMatchRule(filterMatch);
            entryCriteria = new SuffixMatchRule(filterMatch, match);
          }

          criteriaCheck:
          {
            if (filterCriteria != null) {
              // Only the exit rule gets the name-pattern method matcher; the entry rule is
              // narrowed by its second match instead.
              filterCriteria.setMethodMatcher(CustomMatchPointHandler.buildMatcher(
                      new StringMatch(StringMatchType.valueOf(nameMatchType), namePattern)));
              filterCriteria.setParent(configuredDefinition.getClassFilter());
              entryCriteria.setParent(configuredDefinition.getClassFilter());
              // One enabled ExitCallType is shared by both bindings, so resolveTransactionName
              // takes the buildTransactionName path for them.
              ExitCallType filterExitType = new ExitCallType();
              filterExitType.setName(entryName);
              filterExitType.setDepth(detailValue);
              filterExitType.setEnabled(true);
              if (entryType != null) {
                ExitCallDetail exitDetail = new ExitCallDetail(exitType, entryType);
                LOG.debug(STRINGS[19] + exitDetail);
                filterExitType.setDetail(exitDetail);
              }

              // The entry binding is marked for retransform and gets the shared limits, so update
              // later changes its limits too.
              InterceptorBinding entryBinding = new InterceptorBinding(entryCriteria, EntryInterceptor2.class);
              entryBinding.setCallLimits(this.snapshotHolder);
              entryBinding.markRetransform();
              entryBinding.setConfig(filterExitType);
              configuredDefinition.addBinding(entryBinding);
              InterceptorBinding exitBinding = new InterceptorBinding(filterCriteria, TransactionMonitorInterceptor.class);
              exitBinding.setConfig(filterExitType);
              exitBinding.setCallLimits(this.snapshotHolder);
              configuredDefinition.addBinding(exitBinding);
              if (flag == 0) {
                break criteriaCheck;
              }
            }

            LOG.warn(STRINGS[21] + DomUtil.toXmlString(transactionElement));
          }

          if (flag == 0) {
            break definitionCheck;
          }
        }

        LOG.warn(STRINGS[17] + DomUtil.toXmlString(transactionElement));
      }

      if (flag != 0) {
        break;
      }
    }

    return configuredDefinition;
  }

  /**
   * Runs an empty begin/commit pair on the pending session, then on the active one. Both sessions
   * must already exist, so initWithConfig or reload has to run first.
   */
  public void reset() {
    try {
      this.pendingRegistration.begin();
      this.pendingRegistration.commit();
      this.activeRegistration.begin();
      this.activeRegistration.commit();
    } catch (InstrumentationException e) {
      e.log(LOG, this.getClass().getSimpleName() + STRINGS[30]);
    }

  }

  /**
   * Asks SplitValueResolver for a name built from the call, the exit type's depth and name, and
   * the described class. An empty result falls back to the simple class name: "com.acme.Foo" has
   * its last dot at index 8 and returns "Foo", while a name with no dot or a trailing dot is
   * returned whole.
   */
  private static String buildTransactionName(Object object, String methodName, String methodDesc, Object[] arguments, ExitCallType exitType, boolean appendComponent) {
    Class objectClass = object.getClass();
    String fullName = ReflectionUtil.describeClass(objectClass);
    StringBuilder builder = new StringBuilder(
            SplitValueResolver.resolveData(object, methodName, methodDesc, arguments, exitType.getDepth(),
                            exitType.getName(), fullName));
    if (builder.length() == 0) {
      String className = objectClass.getName();
      int last = className.lastIndexOf(46);
      return last > 0 && last + 1 < className.length() ? className.substring(last + 1) : className;
    } else {
      // When requested, the component name from the configuration channel is appended after the
      // resolved text.
      if (appendComponent) {
        builder.append("").append(TransactionMonitorService3.getTransactionMonitor()
                .getConfigurationChannel().getComponentName());
      }

      return builder.toString();
    }
  }

  /**
   * Same as resolveTransactionName with appendComponent fixed to false.
   */
  public static String getTransactionName(Object object, String methodName, String methodDesc, Object[] arguments, ExitCallType exitType) {
    return resolveTransactionName(object, methodName, methodDesc, arguments, exitType, false);
  }

  @Deprecated
  public static String resolveTransactionName(Object object, String methodName,
                                                     String methodDesc, Object[] arguments, ExitCallType exitType,
                                                     boolean appendComponent) {
    // Disabled exit types, such as the four fixed rule configs, skip the resolver and use
    // CustomActivityUtil.getObjectName; enabled ones need a non-null object because
    // buildTransactionName calls getClass on it.
    return exitType.isEnabled() ? buildTransactionName(object, methodName, methodDesc, arguments, exitType, appendComponent)
                : CustomActivityUtil.getObjectName(object);
  }

  /**
   * Commits the current bindings even while instrumentation is deferred.
   */
  public void forceRefresh() {
    this.registerInterceptors(true);
  }

  // Exposes the instrumentation context of the given instance.
  static InstrumentationContext getBciContext(CallArgumentCapture capture) {
    return capture.bciContext;
  }

  // First step of decoding the masked string constants.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x36;
    }
    return chars;
  }

  // Second step of decoding the masked string constants: a repeating five-value XOR.
  private static String decode(char[] chars) {
    // The key cycles every five characters, and the result is interned so equal constants share
    // one String instance.
    int length = chars.length;
    for (int index = 0; length > index; index++) {
      char current = chars[index];
      int key;
      switch (index % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 87;
          break;
        case 3:
          key = 109;
          break;
        default:
          key = 54;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    return new String(chars).intern();
  }
}
