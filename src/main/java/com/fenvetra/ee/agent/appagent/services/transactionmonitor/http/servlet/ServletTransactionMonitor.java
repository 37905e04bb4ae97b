/*
 * Builds and maintains the instrumentation rules that make the agent treat servlet calls as
 * transaction entry points, name them, and attach exit, error, HTTP, JDBC and related
 * interceptors. initialize must run first: it stores the settings map, listens for five properties
 * and creates the request hook configurer that configure later uses. configure then creates one
 * InstrumentationSession per rule group and the helper monitors, and binds interceptor classes.
 * instrument fills and commits those sessions in a fixed order. Property changes, class-set
 * changes and match-point updates later rebuild only the session they affect, reading the same
 * settings map, volatile configs and shared matchRules list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassSetChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.GetConnectionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentStateChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodSplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExcludableUriNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.FirstSegmentNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ParameterNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.RequestUriNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.EsbMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpDispatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpHeaderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpHostInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequestInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSessionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTargetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestHookConfigurer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.SprayEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.SprayExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.MatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controls instrumentation of Servlet calls.
 */
public class ServletTransactionMonitor extends TransactionMonitorBase implements ServletRuleProvider,
        ServicePropertyListener, ClassSetChangeListener {

    /**
     * The logger name comes from the same decode(prepare(...)) path as the string table below.
     * decode and prepare are static methods, so they can run here during static initialisation.
     * This one logger is passed to every InstrumentationSession and to several helper monitors.
     */
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Property map taken from ConfigData in initialize. servicePropertyChanged writes new values
     * into it, and addServletExecutionRules, addSystemRules, addNamingRules, addCustomNamingRules
     * and addExplicitServletRules read it. initialize must therefore run before instrument or any
     * property callback, or those reads throw NullPointerException.
     */
    private Map<String, String> settings;
    // rule sets
    private InstrumentationSession systemRuleSet;
    /**
     * Each concern has its own session so that it can be reset and committed on its own. For
     * example, a change to the naming property rebuilds namingRuleSet and leaves primaryRuleSet as
     * committed. Every session is created in configure and is null until then.
     */
    private InstrumentationSession namingRuleSet;
    private InstrumentationSession explicitRuleSet;
    private InstrumentationSession matchPointRuleSet;
    private InstrumentationSession servletRuleSet;
    private InstrumentationSession primaryRuleSet;
    private InstrumentationSession urlRuleSet;

    private InstrumentationSession secondaryRuleSet;
    /**
     * Filled only when the JDBC exit point is enabled. When it is off, addDbRules never resets or
     * commits this session.
     */
    private InstrumentationSession dbRuleSet;
    private InstrumentationSession customRuleSet;
    private InstrumentationSession errorRuleSet;
    private InstrumentationSession httpRuleSet;

    private EsbMonitor esbMonitor;
    /**
     * Singleton obtained in the constructor. The same instance is registered with the config
     * manager in initialize and handed to MatchPointRegistrar in configure, so both sides see the
     * same listener state.
     */
    private final ConfigChangeListener scalaSupport;

    /**
     * Created with the monitor and registered with the config manager in initialize.
     */
    private final AgentStateChecker bindingHelper = new AgentStateChecker();
    private JoltMonitor joltMonitor;
    private RequestTracker requestTracker;
    private MuleCorrelation muleCorrelator;
    private MatchPointRegistrar scalaMonitor;
    private InterceptorRegistrar commonCollector;
    private WebServiceMonitor webServiceMonitor;
    private WebMethodsMonitor webMethodsMonitor;
    /**
     * The six servlet method signatures shared by the primary class and method rules, the explicit
     * servlet rules and runtime class-set additions. Editing this public static list changes what
     * all of those later builds match. The initial capacity of 6 equals the six adds below.
     */
    public static List<MethodSignature> matchRules = new ArrayList<MethodSignature>(6);
    static {
        matchRules.add(FIRST_SERVLET_SIGNATURE);
        matchRules.add(SECOND_SERVLET_SIGNATURE);
        matchRules.add(THIRD_SERVLET_SIGNATURE);
        matchRules.add(FOURTH_SERVLET_SIGNATURE);
        matchRules.add(FIFTH_SERVLET_SIGNATURE);
        matchRules.add(SIXTH_SERVLET_SIGNATURE);
    }
    /**
     * Created in initialize, but its instrument call happens at the end of configure. Calling
     * configure before initialize would therefore dereference null.
     */
    private HttpRequestHookConfigurer requestMonitor;
    private InstrumentationContext agentContext;
    /**
     * Built lazily by getInterceptorHandler on first use, then reused.
     */
    private ServletEntryPointDetector detector;
    private SnapshotService snapshotService;

    /**
     * volatile because setMatchPointConfig can replace it while rule builders read it. Readers
     * that need several consistent reads copy it to a local first, as isDiscoveryEnabled does.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;

    /**
     * May be null. isServiceEndpointEnabled and the log line in instrument both test for null
     * before use.
     */
    private volatile ServiceEndpointMatchRules serviceEndpointConfig;

    // encoded string table
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * scalaSupport is final and obtained here so that initialize and configure, which both use it,
     * can never see it unset.
     */
    public ServletTransactionMonitor() {
        this.scalaSupport = ConfigChangeListener.getInstance();
    }

    @Override
    public void initialize(ConfigData config, IConfigManager configManager) {
        // Kept as the live settings map: property updates are put straight into it, not into a
        // separate copy held here.
        this.settings = config.getProperties();

        // These five keys are exactly the ones servicePropertyChanged tests. Adding a property to
        // this array without a branch there makes its change have no effect.
        String[] properties = new String[] {
                STRINGS[16], STRINGS[13], STRINGS[15], STRINGS[12], STRINGS[14] };
        configManager.registerConfigPropertyChangeListener(STRINGS[11], properties, this);

        // Both helpers listen to the same config manager as this class, so they receive their own
        // property changes without going through servicePropertyChanged.
        this.bindingHelper.register(configManager);
        this.scalaSupport.register(configManager);

        // The configurer reads its header settings now, from the same ConfigData. configure's last
        // step then calls its instrument method, which depends on this object existing.
        this.requestMonitor = new HttpRequestHookConfigurer();
        this.requestMonitor.applyHeaderConfig(config, configManager);

    }

    @Override
    public void configure(InstrumentationContext agentContext, SnapshotService snapshotService,
                                 TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules serviceEndpointConfig) {

        // The context and snapshot service are kept for later rebuilds: onClassSetChanged,
        // registerRequestMethods and registerSnapshotCallTypes all run after configure returns.
        this.agentContext = agentContext;
        this.snapshotService = snapshotService;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpointConfig = serviceEndpointConfig;
        // Every session wraps the same logger and context. A session that is never filled by
        // instrument stays empty but non-null, so later reset and commit calls on it do not fail.
        this.systemRuleSet = new InstrumentationSession(logger, agentContext);

        this.namingRuleSet = new InstrumentationSession(logger, agentContext);
        this.explicitRuleSet = new InstrumentationSession(logger, agentContext);
        this.matchPointRuleSet = new InstrumentationSession(logger, agentContext);
        this.servletRuleSet = new InstrumentationSession(logger, agentContext);
        this.primaryRuleSet = new InstrumentationSession(logger, agentContext);
        this.urlRuleSet = new InstrumentationSession(logger, agentContext);
        this.secondaryRuleSet = new InstrumentationSession(logger, agentContext);
        this.dbRuleSet = new InstrumentationSession(logger, agentContext);
        this.customRuleSet = new InstrumentationSession(logger, agentContext);
        this.errorRuleSet = new InstrumentationSession(logger, agentContext);
        this.httpRuleSet = new InstrumentationSession(logger, agentContext);
        // Helper monitors are only constructed here. Their instrument or start methods are called
        // from instrument, apart from the three initialize calls at the end of this method.
        this.esbMonitor = new EsbMonitor(agentContext);
        this.scalaMonitor = new MatchPointRegistrar(logger, agentContext, scalaSupport);
        this.requestTracker = new RequestTracker(logger, agentContext);
        this.muleCorrelator = new MuleCorrelation(agentContext);
        this.commonCollector = new InterceptorRegistrar(agentContext);
        this.webServiceMonitor = new WebServiceMonitor(agentContext, snapshotService);
        this.webMethodsMonitor = new WebMethodsMonitor(logger, agentContext);
        this.joltMonitor = new JoltMonitor(logger, agentContext);
        // register the class matcher with the rule registry
        this.agentContext.getClassRules().addRule(
                new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, STRINGS[3])));

        // Interceptor classes are registered by their fully qualified name, so a binding that
        // refers to one of these classes can be resolved by name at transform time.
        // ServletInterceptor is bound a second time further down with the same name and class.
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(RenderInterceptor.class.getName(), RenderInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ApacheHttpNioInterceptor.class.getName(),
                ApacheHttpNioInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletRequestInterceptor.class.getName(), ServletRequestInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpResponseInterceptor.class.getName(), HttpResponseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletExecutionInterceptor.class.getName(), ServletExecutionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpHeaderInterceptor.class.getName(), HttpHeaderInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpSessionInterceptor.class.getName(), HttpSessionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpDispatchInterceptor.class.getName(), HttpDispatchInterceptor.class);

        // These three are also registered as ready-made instances through the fast registry.
        // ServletExecutionInterceptor and ExitInterceptor additionally appear in the by-name
        // bindClass registrations.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletExecutionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HttpErrorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitInterceptor());


        InterceptorClassRegistryBoot.bindClass(MethodSplitInterceptor.class.getName(), MethodSplitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(GetConnectionInterceptor.class.getName(), GetConnectionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(DispatcherServletInterceptor.class.getName(), DispatcherServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ExitInterceptor.class.getName(), ExitInterceptor.class);

        // The group names passed here match the binding types set in addPrimaryRules and
        // addServletNamingRule. onClassSetChanged acts on the first two groups by adding per-class
        // bindings and retransforming those classes.
        this.agentContext.getClassSetRegistry().addListener(STRINGS[8], this);
        this.agentContext.getClassSetRegistry().addListener(STRINGS[17], this);
        InterceptorClassRegistryBoot.bindClass(ServletNamingInterceptor.class.getName(), ServletNamingInterceptor.class);
                InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);

        this.agentContext.getClassSetRegistry().addListener(STRINGS[16], this);
        // Correlation, request tracking and webMethods helpers are initialised here. Their
        // instrument methods run later in instrument, after the session fields above are all
        // assigned.
        this.muleCorrelator.initialize();
        this.requestTracker.initialize();
        this.webMethodsMonitor.initialize();
        // Runs last so the request hooks are installed with the fully built context.
        this.requestMonitor.instrument(agentContext);
    }

    @Override
    public void instrument() {

        // Now instrument using the servlet match rules
        try {
            // Logs the enabled flag and the endpoint state. When serviceEndpointConfig is null,
            // the ternary yields null, which prints as "null". matchPointConfig itself is
            // dereferenced without a check, so it must be set by configure or setMatchPointConfig
            // first.
            logger.info(STRINGS[34] + this.matchPointConfig.isEnabled() + STRINGS[33]
                    + (null != this.serviceEndpointConfig ? this.serviceEndpointConfig.hasAnyRules() : null)) ;

                // do the work only if enabled
                if (this.matchPointConfig.isEnabled()|| this.isServiceEndpointEnabled()|| this.isDiscoveryEnabled()) {
                    // This block runs when custom match points are enabled, when service endpoints
                    // have any rules, or when discovery is on. Everything after the block runs
                    // regardless. Several methods in the block throw InstrumentationException and
                    // are not caught locally. A failure in, say, addNamingRules therefore jumps to
                    // the catch below and skips every later step, including the error, HTTP, ESB
                    // and system rules.
                    this.addPrimaryRules();
                    // snapshot configuration
                    this.registerSnapshotCallTypes();
                    // default: custom
                    this.addCustomMatchPointRules(this.matchPointConfig);
                    this.addServiceMatchPointRules();
                    this.addDbRules();
                    this.registerRequestMethods();
                    this.addNamingRules();
                    this.addDispatchRules();
                    this.addUrlRules();
                    this.addSecondaryRules();
                    this.addExplicitServletRules();
                }
            // addErrorRules, addHttpRules and addEsbRules handle their own failures.
            // addSystemRules and addServletExecutionRules propagate theirs, so an exception in
            // them skips the Scala, request-tracker, Mule, commons, web-service, Jolt and
            // webMethods steps.
            this.addErrorRules();
            this.addHttpRules();
            this.addEsbRules();
            this.addSystemRules();
            this.addServletExecutionRules();
            // Helper monitors start only after this class's own sessions are committed.
            this.scalaMonitor.start();
            this.requestTracker.instrument(logger);
            this.muleCorrelator.instrument();
            // commons monitoring
            this.commonCollector.registerMatchRules();
            this.webServiceMonitor.start();
            this.joltMonitor.instrument();
            this.webMethodsMonitor.instrument();
        } catch (InstrumentationException e) {
            // The exception logs itself with the simple class name as prefix. The monitor stays in
            // whatever partly instrumented state the failing step left.
            e.log(logger, getClass().getSimpleName() + STRINGS[35]);
        }
    }



    private void addHttpRules() {
        // HTTP
        try {
            // Resetting first makes repeated calls rebuild the HTTP session, not append to it. A
            // failure anywhere is logged and the session is left uncommitted.
            this.httpRuleSet.reset();
            logger.info(STRINGS[41]);

            // Host binding: one method of class STRINGS[48] with name STRINGS[47] and a single
            // parameter type, STRINGS[46].
            MethodMatchRule incRule1 = new MethodMatchRule(STRINGS[48], new MethodSignature(STRINGS[47],
                    new String[] { STRINGS[46] }));
            InterceptorBinding includeBinding1 = new InterceptorBinding(incRule1, HttpHostInterceptor.class);
            this.httpRuleSet.addBinding(includeBinding1);

            // Target binding uses the three-argument signature form, with STRINGS[43] given both
            // as the second argument and as the only parameter type.
            MethodMatchRule incRule2 = new MethodMatchRule(STRINGS[44], new MethodSignature(STRINGS[45], STRINGS[43], new String[] { STRINGS[43] }));
            InterceptorBinding includeBinding2 = new InterceptorBinding(incRule2, HttpTargetInterceptor.class);
            this.httpRuleSet.addBinding(includeBinding2);
            // Commit is reached only if both bindings were added, so a partial HTTP rule set is
            // never committed.
            this.httpRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[42]);
        }
    }

    private void addSecondaryRules() {
        try {
            this.secondaryRuleSet.reset();
            // Both bindings use FIRST_SERVLET_SIGNATURE and ServletInterceptor and differ only in
            // the class name, STRINGS[59] versus STRINGS[60].
            MethodMatchRule firstMethodRule = new MethodMatchRule(STRINGS[59], FIRST_SERVLET_SIGNATURE);
            InterceptorBinding firstBinding = new InterceptorBinding(firstMethodRule, ServletInterceptor.class);
            this.secondaryRuleSet.addBinding(firstBinding);

            MethodMatchRule secondMethodRule = new MethodMatchRule(STRINGS[60], FIRST_SERVLET_SIGNATURE);
            InterceptorBinding secondBinding = new InterceptorBinding(secondMethodRule,
                    ServletInterceptor.class);
            this.secondaryRuleSet.addBinding(secondBinding);
            this.secondaryRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[58]);
        }
    }

    private void addPrimaryRules() {
        // init rule set
        try {
            // Rebuilt from scratch on each call. The primary set binds ServletInterceptor to the
            // main servlet classes and adds a render hook and an HTTP NIO client hook.
            this.primaryRuleSet.reset();
            // build classRule
            ClassMatchRule classRule = new ClassMatchRule(STRINGS[3], matchRules);

            InterceptorBinding binding = new InterceptorBinding(classRule, ServletInterceptor.class);
            // Tagging the class binding with the STRINGS[8] type ties it to the class-set group of
            // the same name that configure subscribes to. Classes found under that group are
            // handled by onClassSetChanged.
            binding.setType(STRINGS[8]);

            this.primaryRuleSet.addBinding(binding);

            // Also adds an exact-name class rule for STRINGS[10] to the context's class rules.
            // This is separate from the session, is not undone by reset, and is added again on
            // every call.
            this.agentContext.getClassRules().addRule(
                    new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, STRINGS[10])));

            // init methodRule
            MethodMatchRule methodRule = new MethodMatchRule(STRINGS[10], FIRST_SERVLET_SIGNATURE);


            // create binding
            InterceptorBinding methodBinding = new InterceptorBinding(methodRule,
                    ServletInterceptor.class);
            this.primaryRuleSet.addBinding(methodBinding);

            // Method rule over all six shared signatures for class STRINGS[6]. Unlike the class
            // rule above, it carries no binding type.
            MethodMatchRule servletMethodRule = new MethodMatchRule(STRINGS[6], matchRules);

            InterceptorBinding servletMethodBinding = new InterceptorBinding(servletMethodRule,
                    ServletInterceptor.class);
            this.primaryRuleSet.addBinding(servletMethodBinding);

            // Exact method-name matches are used here and below: STRINGS[5] on class STRINGS[1]
            // goes to ServletInterceptor, and STRINGS[7] on STRINGS[9] goes to RenderInterceptor.
            MethodMatchRule equalsMethodRule = new MethodMatchRule(STRINGS[1], new StringMatch(
                    StringMatchType.EQUALS, STRINGS[5]));

            InterceptorBinding equalsMethodBinding = new InterceptorBinding(equalsMethodRule,
                    ServletInterceptor.class);
            this.primaryRuleSet.addBinding(equalsMethodBinding);

            MethodMatchRule renderMethodRule = new MethodMatchRule(STRINGS[9], new StringMatch(
                    StringMatchType.EQUALS, STRINGS[7]));

            InterceptorBinding renderMethodBinding = new InterceptorBinding(renderMethodRule, RenderInterceptor.class);
            this.primaryRuleSet.addBinding(renderMethodBinding);

            // ClassMatchRule2 pairs a class name with an exact StringMatch. The same form is used
            // for the servlet execution and naming class rules.
            ClassMatchRule2 httpNioClientClassRule = new ClassMatchRule2(STRINGS[0],
                    new StringMatch(StringMatchType.EQUALS, STRINGS[2]));

            InterceptorBinding httpNioClientBinding = new InterceptorBinding(
                    httpNioClientClassRule, ApacheHttpNioInterceptor.class);
            this.primaryRuleSet.addBinding(httpNioClientBinding);
            // All six bindings are committed together. An exception while building any of them
            // skips the commit and is logged with STRINGS[4].
            this.primaryRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[4]);
        }
    }

    private void addServletExecutionRules() throws InstrumentationException {
        // Throws instead of logging, so failures surface in instrument or servicePropertyChanged.
        // The first execution binding is always added; the rest depend on the STRINGS[14] setting.
        this.servletRuleSet.reset();
        ClassMatchRule2 executionClassRule = new ClassMatchRule2(STRINGS[20],
                new StringMatch(StringMatchType.EQUALS,
                        STRINGS[22]));
        InterceptorBinding binding = new InterceptorBinding(executionClassRule, ServletExecutionInterceptor.class);
        this.servletRuleSet.addBinding(binding);

        // StringUtils.parseBoolean is given true as its fallback. This setting is also the one
        // servicePropertyChanged defaults to STRINGS[38] when an empty value arrives.
        if (StringUtils.parseBoolean(this.settings.get(STRINGS[14]), true)) {
            logger.info(STRINGS[21]);
            ClassMatchRule2 secondExecutionClassRule = new ClassMatchRule2(STRINGS[20],
                    new StringMatch(StringMatchType.EQUALS,
                            STRINGS[24]));
            InterceptorBinding secondExecutionBinding = new InterceptorBinding(secondExecutionClassRule, ServletExecutionInterceptor.class);
            this.servletRuleSet.addBinding(secondExecutionBinding);

            // Spray exit bindings go on two exact method names, and the Spray entry binding on a
            // third. All three live in this session, so turning the setting off and rebuilding
            // removes them together.
            logger.info(STRINGS[25]);
            MethodMatchRule scalaExecutorMethodRule = new MethodMatchRule(STRINGS[19],
                    new StringMatch(StringMatchType.EQUALS, STRINGS[18]));
            InterceptorBinding mexbinding = new InterceptorBinding(scalaExecutorMethodRule,
                    SprayExitPointInterceptor.class);
            this.servletRuleSet.addBinding(mexbinding);

            MethodMatchRule secondScalaMethodRule = new MethodMatchRule(STRINGS[28],
                    new StringMatch(StringMatchType.EQUALS, STRINGS[27]));
            InterceptorBinding secondScalaBinding = new InterceptorBinding(secondScalaMethodRule,
                    SprayExitPointInterceptor.class);
            this.servletRuleSet.addBinding(secondScalaBinding);

            MethodMatchRule scalaHandlerRule = new MethodMatchRule(STRINGS[23], new StringMatch(StringMatchType.EQUALS,
                    STRINGS[26]));
            InterceptorBinding scalaHandlerBinding = new InterceptorBinding(scalaHandlerRule, SprayEntryPointInterceptor.class);

            this.servletRuleSet.addBinding(scalaHandlerBinding);
        }

        // Reached only after every binding for the current setting has been added.
        this.servletRuleSet.commit();
    }

    private void addErrorRules() {
        try {
            // Single binding of HttpErrorInterceptor to method STRINGS[30] of class STRINGS[31],
            // rebuilt on every call. Errors are logged locally, so instrument continues.
            this.errorRuleSet.reset();
            // Error
            MethodMatchRule errorRule = new MethodMatchRule(STRINGS[31], new StringMatch(
                    StringMatchType.EQUALS, STRINGS[30]));

            InterceptorBinding errorBinding = new InterceptorBinding(errorRule, HttpErrorInterceptor.class);
            this.errorRuleSet.addBinding(errorBinding);
            this.errorRuleSet.commit();
        }  catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[32]);
        }
    }

    private void registerSnapshotCallTypes() {
        // data configuration
        this.snapshotService.registerCallType(STRINGS[3], CallType.SERVLET,
                STRINGS[77]);

        // Three of these class names, STRINGS[3], STRINGS[10] and STRINGS[1], are the same ones
        // bound in addPrimaryRules, so snapshots of those calls are recorded as CallType.SERVLET.
        // The last two registrations share the third argument, STRINGS[76].
        this.snapshotService.registerCallType(STRINGS[10], CallType.SERVLET,
                STRINGS[79]);

        this.snapshotService.registerCallType(STRINGS[75], CallType.SERVLET,
                STRINGS[74]);

        this.snapshotService.registerCallType(STRINGS[1], CallType.SERVLET,
                STRINGS[76]);

        this.snapshotService.registerCallType(STRINGS[78], CallType.SERVLET,
                STRINGS[76]);

    }

    /**
     * Creates the rule set for the custom match point definitions.
     *
     * @param config
     * @throws InstrumentationException
     */
    public void addCustomMatchPointRules(TransactionMatchPointConfig config) throws InstrumentationException {
        // The null check lets this run before configure, for example from a match-point update,
        // without failing. Before configure it is simply a no-op.
        if (this.matchPointRuleSet != null) {

            this.matchPointRuleSet.reset();

            // Every definition's rule is cast to ServletMatchRule. A definition carrying any other
            // rule type throws ClassCastException, which is not an InstrumentationException and so
            // passes through callers' catches.
            for (CustomMatchPointDefinition customMatchPointDefinition : config.getCustomMatchPointDefinitionsAsArrayList()) {
                // only the servlet spec of the matchpoint is of the concern to the ServletTransactionMonitor
                ServletMatchRule customMatchPoint = (ServletMatchRule)customMatchPointDefinition.getMatchPointRule();
                // Adds a binding only for rules with a method-split config; other definitions
                // contribute nothing. An empty list still resets and commits, leaving an empty
                // session.
                this.addCustomMatchPointRule(customMatchPoint);
            }

            // One commit covers all definitions, so either the whole list or none of it becomes
            // active.
            this.matchPointRuleSet.commit();
        }

    }

    @Override
    public void addServiceMatchPointRules() throws InstrumentationException {
        // Reads the same volatile field that instrument passes to addCustomMatchPointRules. When
        // this runs right after that call, matchPointRuleSet is reset and rebuilt a second time
        // from the same config.
        TransactionMatchPointConfig serviceMatchPoint = getMatchPointConfig();
        if (null != serviceMatchPoint) {
            addCustomMatchPointRules(serviceMatchPoint);
        }
    }

    private void addCustomMatchPointRule(ServletMatchRule servletMPRule) {
        // A null method-split config means this rule needs no method-level interception.
        if (servletMPRule.getMethodSplitConfig() != null) {
            String methodName = servletMPRule.getMethodSplitConfig().getMethodName();
            // strip the parameter list from the method name
            if (methodName.indexOf('(') > 0) {
                // Keeps only the name before the first '(', so "process(java.lang.String)" becomes
                // "process". The test is > 0, not >= 0, so a name that starts with '(' is left
                // whole.
                methodName = methodName.substring(0, methodName.indexOf('('));
            }

            // Exact match on the class from the split config and the stripped method name, bound
            // to MethodSplitInterceptor.
            MethodMatchRule methodRule = new MethodMatchRule(servletMPRule
                    .getMethodSplitConfig().getClassName(), new StringMatch(
                    StringMatchType.EQUALS, methodName));

            InterceptorBinding binding = new InterceptorBinding(methodRule,
                    MethodSplitInterceptor.class);

            this.matchPointRuleSet.addBinding(binding);

            // The guard avoids building the string when debug is off. The message prints the
            // unstripped method name, as it came from the config.
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[57]
                        + servletMPRule.getMethodSplitConfig().getClassName()
                        + "" + STRINGS[56] + servletMPRule.getMethodSplitConfig().getMethodName() + "");
            }
        }
    }

    private void addDbRules() {
        try {
            // The per-exit-point flag array is indexed by ConfigKeys.indexOf for JDBC. When the
            // flag is false, dbRuleSet is neither reset nor committed.
            if (TransactionMonitorService3.exitPointEnabled[ConfigKeys.indexOf(TransactionExitPointType.JDBC)]) {
                this.dbRuleSet.reset();

                // INLIST matching takes the candidate method names from the single STRINGS[71]
                // value. Matching methods of class STRINGS[70] get GetConnectionInterceptor.
                MethodMatchRule dbMethodRule = new MethodMatchRule(STRINGS[70], new StringMatch(
                        StringMatchType.INLIST, STRINGS[71]));

                InterceptorBinding dbBinding = new InterceptorBinding(dbMethodRule, GetConnectionInterceptor.class);
                this.dbRuleSet.addBinding(dbBinding);
                this.dbRuleSet.commit();
            }
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[72]);
        }
    }

    private void registerRequestMethods() {
        // Adds four exact-name method matchers straight to the context's rule registry, outside
        // any session. They are not reset on later calls, so each call to instrument adds them
        // again.
        this.agentContext.getRuleRegistry().addMethodMatcher(
                new MethodMatcher(new StringMatch(
                        StringMatchType.EQUALS, STRINGS[83])));

        this.agentContext.getRuleRegistry().addMethodMatcher(
                new MethodMatcher(new StringMatch(
                        StringMatchType.EQUALS, STRINGS[81])));
        this.agentContext.getRuleRegistry().addMethodMatcher(
                new MethodMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[80])));

        this.agentContext.getRuleRegistry().addMethodMatcher(
                new MethodMatcher(new StringMatch(
                        StringMatchType.EQUALS, STRINGS[82])));

    }

    private void addExplicitServletRules() throws InstrumentationException {
        // Applies only when custom match points are enabled. Discovery or service endpoints alone
        // do not add explicit servlet rules.
        if (this.matchPointConfig.isEnabled()) {
            // The STRINGS[16] setting is split into a list of class names. servicePropertyChanged
            // stores an empty value as "", and the resulting list is what drives the loop below.
            List<String> custom = StringUtils.splitToList(this.settings.get(STRINGS[16]));
            this.explicitRuleSet.reset();
            // Each listed class gets a method rule over all six shared servlet signatures, bound
            // to ServletInterceptor.
            for (String servletName : custom) {
                logger.info(STRINGS[73] + servletName + "");

                MethodMatchRule servletMatchRule = new MethodMatchRule(servletName,
                        matchRules);

                InterceptorBinding servletBinding = new InterceptorBinding(servletMatchRule,
                        ServletInterceptor.class);
                this.explicitRuleSet.addBinding(servletBinding);

            }

            // The commit replaces the previous explicit set as a whole, so a class removed from
            // the setting loses its binding on the next rebuild.
            this.explicitRuleSet.commit();

        }
    }

    private void addUrlRules() {
        try {
            // URL rules are rebuilt whole on each call. Failures are logged and do not stop
            // instrument.
            this.urlRuleSet.reset();

            logger.info(STRINGS[65]);

            MethodMatchRule firstUrlMethodRule = new MethodMatchRule(
                    STRINGS[63], FIRST_URL_SIGNATURE);
            InterceptorBinding firstUrlBinding = new InterceptorBinding(firstUrlMethodRule, ServletInterceptor.class);
            this.urlRuleSet.addBinding(firstUrlBinding);

            MethodMatchRule secondUrlMethodRule = new MethodMatchRule(
                    STRINGS[63], SECOND_URL_SIGNATURE);
            InterceptorBinding secondUrlBinding = new InterceptorBinding(secondUrlMethodRule, ServletInterceptor.class);
            this.urlRuleSet.addBinding(secondUrlBinding);

            logger.info(STRINGS[64]);
            // The same class, STRINGS[63], and the two URL signatures are also bound as class
            // rules, in addition to the method rules above, all to ServletInterceptor.
            ClassMatchRule firstUrlClassRule = new ClassMatchRule(STRINGS[63],
                    FIRST_URL_SIGNATURE);

            InterceptorBinding firstUrlClassBinding = new InterceptorBinding(firstUrlClassRule, ServletInterceptor.class);
            this.urlRuleSet.addBinding(firstUrlClassBinding);

            ClassMatchRule secondUrlClassRule = new ClassMatchRule(
                    STRINGS[63], SECOND_URL_SIGNATURE);
            InterceptorBinding secondUrlClassBinding = new InterceptorBinding(secondUrlClassRule, ServletInterceptor.class);
            this.urlRuleSet.addBinding(secondUrlClassBinding);

            this.urlRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[66]);
        }
    }

    private void addEsbRules() {
        // ESB instrumentation is left entirely to EsbMonitor.
        this.esbMonitor.instrument();
    }

    private void addNamingRules() throws InstrumentationException {
        // naming based enable for custom match point or discovered config
        // only
        if (this.matchPointConfig.isEnabled()|| this.isDiscoveryEnabled()) {
            // Boolean.parseBoolean is true only for "true" in any case; null, "yes" or "1" give
            // false. A missing STRINGS[13] setting therefore does not enable servlet naming.
            boolean enabled = Boolean.parseBoolean(this.settings.get(STRINGS[13]));

            // Reads the STRINGS[13] key from the naming-scheme properties in the discovery config.
            // getDiscoveryConfig is dereferenced without a null check here, unlike in
            // isDiscoveryEnabled.
            boolean configured = Boolean
                    .parseBoolean(NameValuePair.convertNameValuePairsToMap(this.matchPointConfig.getDiscoveryConfig()
                            .getNamingSchemeProperties())
                            .get(STRINGS[13]));

            boolean enabledDiscovered = false;
            // getMatchPointConfig returns the same field read just above, so this flag repeats
            // that value unless the config is replaced between the two reads.
            if (null != getMatchPointConfig()) {
                enabledDiscovered = Boolean.parseBoolean(NameValuePair.convertNameValuePairsToMap(getMatchPointConfig().getDiscoveryConfig().getNamingSchemeProperties()).get(STRINGS[13]));
            }
            this.namingRuleSet.reset();

            // Any one of the three flags turns on the class-level naming rule. Custom naming rules
            // are added either way.
            boolean doServletNaming = enabled || configured || enabledDiscovered;
            if (doServletNaming) { // servlet based naming

                this.addServletNamingRule();

            }
            // custom naming - always enabled for custom match points
            this.addCustomNamingRules();

            // The commit swaps in the new naming set. Before this, reset has cleared whatever an
            // earlier call or updateNamingRules had committed.
            this.namingRuleSet.commit();
        }

    }

    private void addCustomNamingRules() {
        // naming entry points
        List<String> custom = StringUtils.splitToList(this.settings.get(STRINGS[15]));
        // Each comma-separated entry of the STRINGS[15] setting is passed as the first argument of
        // MethodMatchRule, the position the other rules use for a class name, with
        // NAMING_SIGNATURE.
        for (String methodName : custom) {
            logger.info(STRINGS[55] + methodName + "");
            MethodMatchRule methodmc = new MethodMatchRule(methodName,
                    NAMING_SIGNATURE);

            InterceptorBinding doServletOverride = new InterceptorBinding(methodmc,
                    ServletNamingInterceptor.class);
            this.namingRuleSet.addBinding(doServletOverride);

        }
    }

    private void addServletNamingRule() {
        logger.info(STRINGS[61]);
        // A class-level rule on STRINGS[62] with NAMING_SIGNATURE, bound to
        // ServletNamingInterceptor. Callers must already have reset namingRuleSet and must commit
        // after.
        ClassMatchRule2 servletClassRule = new ClassMatchRule2(
                STRINGS[62], NAMING_SIGNATURE);

        InterceptorBinding binding = new InterceptorBinding(servletClassRule, ServletNamingInterceptor.class);
        // The STRINGS[17] type matches the second class-set group that configure subscribes to.
        // onClassSetChanged adds a naming binding for each class reported under that group.
        binding.setType(STRINGS[17]);

        this.namingRuleSet.addBinding(binding);

    }

    @Override
    public void updateNamingRules(TransactionMatchPointConfig serviceMatchPoint)
            throws InstrumentationException {

        // Before configure there is no naming session, so updates are ignored and not queued.
        if (this.namingRuleSet == null) {
            return ;
        }
        // A disabled config changes nothing: the currently committed naming rules stay active.
        if (serviceMatchPoint.isEnabled()) {

            boolean configured = Boolean
                    .parseBoolean(NameValuePair.convertNameValuePairsToMap(serviceMatchPoint.getDiscoveryConfig()
                            .getNamingSchemeProperties())
                            .get(STRINGS[13]));
            // When enabled, the servlet naming rule is added from this config's flag alone,
            // without the local STRINGS[13] setting that addNamingRules also consults.
            if (configured) {
                this.namingRuleSet.reset();
                this.addServletNamingRule();

                this.addCustomNamingRules();
                this.namingRuleSet.commit();

            } else {

                // An empty commit removes the servlet naming rule and also the custom naming rules
                // from the STRINGS[15] setting.
                this.namingRuleSet.reset();
                this.namingRuleSet.commit();

            }
        }

    }

    private void addDispatchRules() {
        // Custom naming rule set
        try {
            // The four naming bindings share NAMING_SIGNATURE and ServletNamingInterceptor and
            // differ only by class: STRINGS[53], STRINGS[54], STRINGS[52] and STRINGS[49].
            this.customRuleSet.reset();
            MethodMatchRule firstNamingRule = new MethodMatchRule(
                    STRINGS[53], NAMING_SIGNATURE);
            InterceptorBinding firstNamingBinding = new InterceptorBinding(firstNamingRule, ServletNamingInterceptor.class);
            this.customRuleSet.addBinding(firstNamingBinding);

            MethodMatchRule secondNamingRule = new MethodMatchRule(
                    STRINGS[54], NAMING_SIGNATURE);
            InterceptorBinding secondNamingBinding = new InterceptorBinding(secondNamingRule, ServletNamingInterceptor.class);
            this.customRuleSet.addBinding(secondNamingBinding);

            MethodMatchRule thirdNamingRule = new MethodMatchRule(STRINGS[52],
                    NAMING_SIGNATURE);
            InterceptorBinding thirdNamingBinding = new InterceptorBinding(thirdNamingRule, ServletNamingInterceptor.class);
            this.customRuleSet.addBinding(thirdNamingBinding);

            MethodMatchRule dispatchRule = new MethodMatchRule(
                    STRINGS[49], NAMING_SIGNATURE);
            InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchRule, ServletNamingInterceptor.class);
            this.customRuleSet.addBinding(dispatchBinding);

            // Request binding on FIRST_SERVLET_SIGNATURE for class STRINGS[51], added to the same
            // session as the naming rules.
            MethodMatchRule secondaryRequestRule = new MethodMatchRule(STRINGS[51], FIRST_SERVLET_SIGNATURE);
            InterceptorBinding secondaryRequestBinding = new InterceptorBinding(secondaryRequestRule, ServletInterceptor.class);
            // Marked optional, so the context may treat this binding as not required if nothing
            // matches it. The four naming bindings above are left required.
            secondaryRequestBinding.markOptional();

            this.customRuleSet.addBinding(secondaryRequestBinding);

            this.customRuleSet.commit();

        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[50]);
        }

    }

    private void addSystemRules() throws InstrumentationException {

        // Throws to the caller, unlike most builders here. A failure leaves the system session
        // reset but uncommitted, and exit tracking already set by the branch below.
        this.systemRuleSet.reset();

        String systemRulesSetting = this.settings.get(STRINGS[12]);
        // A null setting counts as enabled. Any other value is enabled only if it parses as
        // "true", so "TRUE" enables and "yes" disables.
        if (systemRulesSetting == null || Boolean.parseBoolean(systemRulesSetting)) {
            logger.info(STRINGS[29]);
            // Exit tracking is switched on before the exit rule is built.
            TransactionMonitorService3.getTransactionMonitor().setExitTrackingEnabled(true);

            // One class-interception rule: classes matching STRINGS[3], method STRINGS[5], the
            // EXIT_SIGNATURE list, and ExitInterceptor. STRINGS[5] is also the method name bound
            // in addPrimaryRules.
            ClassInterceptionRule exitRule = new ClassInterceptionRule(
                    POJOMatchType.MATCHES_CLASS, STRINGS[3],
                    STRINGS[5], Arrays.asList(EXIT_SIGNATURE),
                    ExitInterceptor.class);
            this.systemRuleSet.addBinding(exitRule);

            // With the flow flag set, the exit rule stays in the session but exit tracking ends up
            // switched off.
            if (AgentFlags.flowFlag) {
                TransactionMonitorService3.getTransactionMonitor().setExitTrackingEnabled(false);
            }
        } else {

            // The disabled path commits an empty session, removing any exit rule from a previous
            // run.
            TransactionMonitorService3.getTransactionMonitor().setExitTrackingEnabled(false);
        }
        this.systemRuleSet.commit();

    }

    @Override
    public void servicePropertyChanged(String moduleName, String property, String value) {

        // Each branch stores the new value before checking whether instrumentation is disabled. A
        // skipped rebuild therefore still sees the new value the next time its rule set is built.
        logger.info(STRINGS[36] + property + STRINGS[37] + value);

        try {
            if (property.equals(STRINGS[16])) {
                // Empty values are stored as "" for the two list settings, and as STRINGS[40] or
                // STRINGS[38] for the three flag settings below.
                this.settings.put(property, StringUtils.defaultIfEmpty(value, ""));
                // The return leaves the whole method, so no later property branch is evaluated for
                // this call.
                if (AgentKernel.getInstance().isInstrumentationDisabled()) {
                    return;
                }
                this.addExplicitServletRules();
            }

            if (property.equals(STRINGS[15])) {
                this.settings.put(property, StringUtils.defaultIfEmpty(value, ""));
                if (AgentKernel.getInstance().isInstrumentationDisabled()) {
                    return;
                }
                this.addNamingRules(); // reinstrument
            }

            if (property.equals(STRINGS[13])) {
                // STRINGS[13] and STRINGS[15] both trigger addNamingRules. That method rebuilds
                // nothing when neither match points nor discovery are enabled.
                this.settings.put(property, StringUtils.defaultIfEmpty(value, STRINGS[40]));
                if (AgentKernel.getInstance().isInstrumentationDisabled()) {
                    return;
                }
                this.addNamingRules();
            }
            if (property.equals(STRINGS[12])) {
                this.settings.put(property, StringUtils.defaultIfEmpty(value, STRINGS[40]));
                if (AgentKernel.getInstance().isInstrumentationDisabled()) {
                    return;
                }
                this.addSystemRules();
            }
            if (property.equals(STRINGS[14])) {
                // Only the servlet execution session is rebuilt here, so the Spray bindings appear
                // or disappear according to the new value.
                this.settings.put(property, StringUtils.defaultIfEmpty(value, STRINGS[38]));
                if (AgentKernel.getInstance().isInstrumentationDisabled()) {
                    return;
                }
                this.addServletExecutionRules();
            }
        } catch (InstrumentationException e1) {
            e1.log(logger,
                    getClass().getSimpleName() + STRINGS[39]);
        }
    }

    @Override
    public void onClassSetChanged(String groupName, Set<String> servletSet) {
        try {
            // Group names are compared with the binding types used in addPrimaryRules and
            // addServletNamingRule. Any other group name passes through with no effect.
            if (groupName.equals(STRINGS[8])) {
                for (String item : servletSet) {
                    logger.info(STRINGS[69] + item);
                    MethodMatchRule customEntrypoint = new MethodMatchRule(item, matchRules);
                    InterceptorBinding customEntrypointInterceptor = new InterceptorBinding(customEntrypoint, ServletInterceptor.class);
                    // Registered straight in the interceptor registry, not in a session. It is
                    // therefore not cleared by any reset here, and reporting the same class twice
                    // registers it twice.
                    this.agentContext.getInterceptorRegistry().register(customEntrypointInterceptor);
                    // Each class is retransformed immediately after its binding is registered, one
                    // at a time. If one fails, the loop stops and the remaining classes in the set
                    // are not handled.
                    this.agentContext.retransform(new String[] { item });

                }
            }
            if (groupName.equals(STRINGS[17])) {
                for (String item : servletSet) {
                    logger.info(STRINGS[68] + item);
                    MethodMatchRule customNaming = new MethodMatchRule(item, NAMING_SIGNATURE);
                    InterceptorBinding customNamingInterceptor = new InterceptorBinding(customNaming, ServletNamingInterceptor.class);
                    this.agentContext.getInterceptorRegistry().register(customNamingInterceptor);
                    this.agentContext.retransform(new String[] { item });

                }
            }

        } catch (InstrumentationException e1) {
            // Failures in either loop end up here and are only logged. Classes already processed
            // keep their bindings.
            e1.log(logger, getClass().getSimpleName() + STRINGS[67]);
        }
    }

    @Override
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {

        // Only stores the config; no rule set is rebuilt until instrument,
        // addCustomMatchPointRules or updateNamingRules is called.
        this.matchPointConfig = matchPointConfig;
    }

    @Override
    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpointConfig) {
        // Like setMatchPointConfig, takes effect on the next instrument call through
        // isServiceEndpointEnabled.
        this.serviceEndpointConfig = serviceEndpointConfig;
    }

    @Override
    public TransactionMatchPointConfig getMatchPointConfig() {
        return this.matchPointConfig;
    }

    @Override
    public ServiceEndpointMatchRules getServiceEndpoints() {
        return this.serviceEndpointConfig;
    }

    /** The servlet entry points' detector: it matches requests against the servlet rules and names them. */
    @Override
    public InterceptorHandler getInterceptorHandler() {
        // Built on first call with the transaction monitor from TransactionMonitorService3 and
        // returned on every later call.
        if (this.detector == null) {
            this.detector = new ServletEntryPointDetector(TransactionMonitorService3.getTransactionMonitor());
        }
        return this.detector;
    }

    /**
     * The naming schemes of servlet business transactions, by scheme type: "parameter" (a request parameter's
     * value, FirstSegmentNaming), "cookie" (ParameterNaming), "uri" (RequestUriNaming); any other type names by
     * the request URI with the exclusions and segment and suffix schemes (ExcludableUriNaming).
     */
    @Override
    public ConfigSource getConfig() {
        // Returns a new naming object on every lookup. A null or unknown scheme type falls through
        // to ExcludableUriNaming, because the equals calls are made on the literals.
        return namingSchemeType -> {
            if ("parameter".equals(namingSchemeType)) {
                return new FirstSegmentNaming();
            }
            if ("cookie".equals(namingSchemeType)) {
                return new ParameterNaming();
            }
            if ("uri".equals(namingSchemeType)) {
                return new RequestUriNaming();
            }
            return new ExcludableUriNaming();
        };
    }

    /** Whether business transactions of servlets are discovered (the discovery part of the match-point configuration). */
    public boolean isDiscoveryEnabled() {
        // Reads the volatile field once, so the null checks and isEnabled all apply to the same
        // config even if setMatchPointConfig replaces it meanwhile.
        TransactionMatchPointConfig config = this.matchPointConfig;
        return config != null && config.getDiscoveryConfig() != null && config.getDiscoveryConfig().isEnabled();
    }

    private boolean isServiceEndpointEnabled() {
        // False when no endpoint config is set, which avoids the null dereference that hasAnyRules
        // would otherwise hit.
        return null != this.serviceEndpointConfig && this.serviceEndpointConfig.hasAnyRules();
    }

    private static char[] prepare(String text) {
        // Works on a fresh array from toCharArray, so the caller's string is unchanged.
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR with 0x1c. decode then XORs index 0 with
        // 29, giving a net XOR of 1 for such inputs. Longer or empty inputs pass through
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x1c;
        }
        return chars;
    }

    // XORs each char with a rotating five-value key
    private static String decode(char[] chars) {
        // Loops over every char; an empty array yields an empty string.
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with period five: indexes 0 to 4 use 29, 6, 93, 11, 28, and index 7
            // uses 93 again because 7 % 5 is 2.
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 28;
                    break;
            }
            // The XOR keeps the result within char range, and applying the same key twice restores
            // the original char.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes identical decoded values share one String instance across the table.
        return new String(chars).intern();
    }
}
