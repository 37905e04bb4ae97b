/*
 * Builds the instrumentation bindings that attach JDBC interceptors to driver, connection,
 * statement, prepared or callable statement and result-set classes, and rebuilds them when watched
 * service properties change. init reads the startup properties, seeds the per-property class lists
 * in ruleMap and registers this object for change callbacks. start then creates two
 * InstrumentationSessions and applies the ruleMap bindings. Class names found by
 * JdbcClassNameRegistry go through applyRules into rulesTransformer, while class names supplied
 * through properties go through applyCacheRules into cacheTransformer; refresh rebuilds both. The
 * private add helpers turn a set of class names into MethodMatchRule and InterceptorBinding pairs
 * on a session, and useExclusions decides, for both paths, whether a split-off subset gets
 * alternative interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the JDBC instrumentation rules and reapplies them when the related configuration changes.
 */
public class JdbcMonitorConfig implements RuleConfigurable, ConfigListener, ServicePropertyListener {

    /**
     * Static initializers run in textual order, so this and IGNORED_NAMES are built before
     * encodedStrings at the bottom is assigned; they call xorDecode directly for that reason, and
     * any static initializer above that array must not read it.
     */
    private static final Logger LOGGER = Logger.getLogger(JdbcMonitorConfig.xorDecode(JdbcMonitorConfig.xorChars("")));
    /**
     * Method-name list passed as a whole to each MethodMatchRule that addQueryRules binds to
     * BatchInterceptor.
     */
    private static final String[] IGNORED_NAMES = new String[]{JdbcMonitorConfig.xorDecode(JdbcMonitorConfig.xorChars(""))};

    /**
     * Set by start and handed to JdbcTracingInstaller when tracing is enabled.
     */
    protected InstrumentationContext instrumentation;
    /**
     * Set by start; addDbConnectionRules registers a DB_CONNECTION call type on it for every
     * driver class, so applyRules needs start to have run first.
     */
    protected SnapshotManager snapshotService;
    /**
     * Receives only the registry-driven bindings from applyRules, kept apart from cacheTransformer
     * so that each apply method begins and commits only its own session.
     */
    protected InstrumentationSession rulesTransformer;
    /**
     * Receives only the ruleMap-driven bindings from applyCacheRules; both sessions are null until
     * start, so neither apply method may run before it.
     */
    protected InstrumentationSession cacheTransformer;

    /**
     * Built from the same TransactionMonitor as config; init fills it through initialize, and it
     * supplies the class-name sets for applyRules plus the split-off sets used when useExclusions
     * is on.
     */
    private final JdbcClassNameRegistry ruleSet;
    /**
     * Maps a property name to the class names that property lists. A key must already be present
     * for servicePropertyChanged to accept that property, so init seeds the five accepted keys
     * with empty sets.
     */
    private Map<String, Set<String>> ruleMap = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Read through getSizeLimit; a value that fails to parse keeps the previous limit instead of
     * resetting to 10.
     */
    private volatile int sizeLimit = 10;
    /**
     * When true, addCallRules and addStatementRules move the registry's split-off classes out of
     * the normal set and bind them to DbCamStatementInterceptor or PreparedStatementInterceptor2
     * instead.
     */
    private boolean useExclusions;
    /**
     * Consulted only by startTracingIfEnabled for its two feature flags.
     */
    private final TransactionMonitor config;

    static {
        // Runs once at class load and registers one instance of each of the thirteen interceptor
        // classes listed below with FastInterceptorClassRegistryBoot.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SqlInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetConnectionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DbCamStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor2());
    }

    /**
     * Uses the TransactionMonitor from TransactionMonitorService3 for both config and the
     * registry.
     */
    public JdbcMonitorConfig() {
        this(TransactionMonitorService3.getTransactionMonitor());
    }

    public JdbcMonitorConfig(TransactionMonitor config) {
        this.config = config;
        ruleSet = new JdbcClassNameRegistry(config);
    }

    /**
     * Reads startup properties, seeds ruleMap, registers for change callbacks and fills the
     * registry unless the property at autodiscover parses as true. A missing or unparsable value
     * counts as false, so the registry is initialized by default.
     */
    public void init(ConfigData configCtx, IConfigManager cfgManager) {
        int i = AgentFlags.mode;
        String autodiscover = encodedStrings[5];
        String cacheServiceName = encodedStrings[14];
        String[] watchedKeys = new String[]{encodedStrings[17], encodedStrings[11], encodedStrings[7], encodedStrings[6], encodedStrings[15], encodedStrings[16], encodedStrings[10]};

        // These five keys are the only properties servicePropertyChanged will store as class
        // lists, and the empty sets let applyCacheRules run with nothing to bind before any update
        // arrives.
        ruleMap.put(encodedStrings[7], Collections.EMPTY_SET);
        ruleMap.put(encodedStrings[6], Collections.EMPTY_SET);
        ruleMap.put(encodedStrings[16], Collections.EMPTY_SET);
        ruleMap.put(encodedStrings[15], Collections.EMPTY_SET);
        ruleMap.put(encodedStrings[10], Collections.EMPTY_SET);

        // watchedKeys covers the five list keys plus the size-limit key at index 0 and the
        // exclusions key at index 1, matching the properties that servicePropertyChanged handles.
        cfgManager.registerConfigPropertyChangeListener(cacheServiceName, watchedKeys, this);
        String disableHibernate = configCtx.getProperties().get(autodiscover);
        boolean autodiscoverHibernate = StringUtils.parseBoolean(disableHibernate, false);
        if (!autodiscoverHibernate) {
            // Only this branch fills the registry; when it is skipped, every registry set read by
            // applyRules stays as the constructor left it.
            ruleSet.initialize();

            LOGGER.info(encodedStrings[12] + ruleSet.getDriverClassNames().size() + encodedStrings[9]);
            if (i != 0) {
                AgentFlags.active = (AgentFlags.active ? false : true);
                LOGGER.info(encodedStrings[13]);
            }
        } else {
            LOGGER.info(encodedStrings[13]);
        }

        // Uses the same key that servicePropertyChanged watches for exclusions, so the startup
        // value and later changes share one default of false.
        boolean excludeOracle = StringUtils.parseBoolean(configCtx.getProperties().get(watchedKeys[1]), false);
        useExclusions = excludeOracle;
        LOGGER.info(encodedStrings[8] + useExclusions);
    }

    /**
     * Needs to run before applyRules or applyCacheRules, since it creates both sessions and stores
     * the snapshot manager they depend on.
     */
    public void start(InstrumentationContext bciContext, SnapshotManager snapshotService) {
        instrumentation = bciContext;
        this.snapshotService = snapshotService;
        // Registers exit points with the snapshot manager before any binding is added.
        new ExitPointRegistrar(snapshotService).registerExitPoints();
        // Both sessions share the logger and instrumentation context but collect bindings
        // separately.
        rulesTransformer = new InstrumentationSession(LOGGER, bciContext);
        cacheTransformer = new InstrumentationSession(LOGGER, bciContext);
        // Applies only the ruleMap bindings here; the registry bindings come from applyRules,
        // which start does not call.
        applyCacheRules();
        // Runs after the cache rules, so JdbcTracingInstaller is installed on each start call when
        // either feature flag is on.
        startTracingIfEnabled();
    }

    /**
     * Rebuilds every registry-driven binding in one begin and commit on rulesTransformer. An
     * InstrumentationException from any helper skips the commit and is logged with this class's
     * simple name.
     */
    public void applyRules() {
        int i = AgentFlags.mode;
        // Statement classes that are also prepared-statement classes; addCallRules skips their
        // default rules because addStatementRules adds them for every prepared-statement class.
        // For example, a class X in both sets gets its StatementInterceptor2 and
        // JdbcUpdateBatchInterceptor bindings from the prepared-statement pass only.
        Set<String> ambiguousDrivers = new HashSet<String>();
        for (String statement : ruleSet.getStatementClassNames()) {
            if (ruleSet.getPreparedStatementClassNames().contains(statement)) {
                ambiguousDrivers.add(statement);
            }
            if (i != 0) {
                break;
            }
        }

        try {
            rulesTransformer.begin();
            addDbConnectionRules(rulesTransformer);
            // Connection classes get the commit-style and rollback-style method bindings from
            // addTextRules.
            addTextRules(ruleSet.getConnectionClassNames(), rulesTransformer);
            addMatchRules(ruleSet.getResultSetClassNames(), rulesTransformer);
            addCallRules(ruleSet.getStatementClassNames(), ambiguousDrivers, rulesTransformer);
            addStatementRules(ruleSet.getPreparedStatementClassNames(), rulesTransformer);
            // Adds bindings only when raw SQL capture is enabled; the other helpers run whatever
            // that flag is.
            addQueryRules(ruleSet.getPreparedStatementClassNames(), rulesTransformer);
            // Callable-statement classes reuse the prepared-statement bindings, including the same
            // registry split-off set when useExclusions is on.
            addStatementRules(ruleSet.getCallableStatementClassNames(), rulesTransformer);
            rulesTransformer.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + encodedStrings[18]);
        }
    }

    /**
     * Rebuilds the property-driven bindings in one begin and commit on cacheTransformer. After
     * init every seeded key holds a set, and each helper returns or loops zero times on an empty
     * one, so a key with no classes adds nothing.
     */
    public void applyCacheRules() {
        if (ruleMap == null || ruleMap.size() <= 0) {
            return;
        }
        try {
            cacheTransformer.begin();

            // Classes under this key and under the key at index 15 each get both the
            // prepared-statement bindings and, when raw SQL is enabled, the query bindings.
            addStatementRules(ruleMap.get(encodedStrings[6]), cacheTransformer);
            addQueryRules(ruleMap.get(encodedStrings[6]), cacheTransformer);
            addTextRules(ruleMap.get(encodedStrings[7]), cacheTransformer);
            // Passing an empty ambiguous set means every class listed here also gets the default
            // rules.
            addCallRules(ruleMap.get(encodedStrings[16]), Collections.EMPTY_SET, cacheTransformer);
            addMatchRules(ruleMap.get(encodedStrings[10]), cacheTransformer);
            addStatementRules(ruleMap.get(encodedStrings[15]), cacheTransformer);
            addQueryRules(ruleMap.get(encodedStrings[15]), cacheTransformer);
            cacheTransformer.commit();
        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + encodedStrings[33]);
        }
    }


    /**
     * Binds two method names on each class: the one at index 1 to JdbcResultSetInterceptor and the
     * one at index 0 to JdbcResultSetCloseInterceptor. A null set adds nothing.
     */
    private void addMatchRules(Set<String> matchRules, InstrumentationSession session) throws InstrumentationException {
        int i = AgentFlags.mode;
        if (matchRules == null) {
            return;
        }

        Iterator<String> it = matchRules.iterator();
        while (it.hasNext()) {
            String className = it.next();
            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[1]));
            InterceptorBinding rule = new InterceptorBinding(methodRule, JdbcResultSetInterceptor.class);
            session.addBinding(rule);
            methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[0]));
            rule = new InterceptorBinding(methodRule, JdbcResultSetCloseInterceptor.class);
            session.addBinding(rule);
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Either feature flag is enough to install JDBC tracing on the stored instrumentation context.
     */
    private void startTracingIfEnabled() {
        if (config.isFeatureEnabled(encodedStrings[36]) || config.isFeatureEnabled(encodedStrings[34])) {
            LOGGER.debug(encodedStrings[35]);
            JdbcTracingInstaller.install(instrumentation);
        }
    }

    /**
     * Adds the connection-acquisition bindings: one per registry driver class, then a class-level
     * rule, default rules and result-set bindings for fixed class names. It throws nothing
     * checked, so an error here reaches applyRules only as an unchecked exception.
     */
    private void addDbConnectionRules(InstrumentationSession session) {
        int i = AgentFlags.mode;
        for (String dm : ruleSet.getDriverClassNames()) {
            // The call type is registered before the binding, for every driver class processed.
            snapshotService.registerCallType(dm, CallType.DB_CONNECTION, encodedStrings[25]);
            MethodMatchRule executeRule = new MethodMatchRule(dm, new StringMatch(StringMatchType.EQUALS, encodedStrings[22]));
            InterceptorBinding interceptorBinding = new InterceptorBinding(executeRule, GetConnectionInterceptor.class);
            session.addBinding(interceptorBinding);
            if (i != 0) {
                break;
            }
        }

        // Matches classes through RuleFactory.createClassRule rather than by one method name and
        // routes them to the same GetConnectionInterceptor.
        ClassMatchRule2 classMatchRule2 = new ClassMatchRule2(encodedStrings[23], RuleFactory.createClassRule());
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule2, GetConnectionInterceptor.class);
        session.addBinding(interceptorBinding);

        addDefaultRules(encodedStrings[24], session);


        // Uses ClassMatchRule3 for the read method but a MethodMatchRule for the close method on
        // the same class name, mirroring the pair that addMatchRules binds per class.
        ClassMatchRule3 classMatch = new ClassMatchRule3(encodedStrings[21], new StringMatch(StringMatchType.EQUALS, encodedStrings[1]));
        interceptorBinding = new InterceptorBinding(classMatch, JdbcResultSetInterceptor.class);
        session.addBinding(interceptorBinding);

        MethodMatchRule methodRule = new MethodMatchRule(encodedStrings[21], new StringMatch(StringMatchType.EQUALS, encodedStrings[0]));
        interceptorBinding = new InterceptorBinding(methodRule, JdbcResultSetCloseInterceptor.class);
        session.addBinding(interceptorBinding);
    }

    /**
     * Binds statement classes to StatementInterceptor, or to DbCamStatementInterceptor for the
     * split-off set, using one shared signature list, and adds default rules unless a class is in
     * ambiguousClasses. A null class set returns before anything is bound.
     */
    private void addCallRules(Set<String> connectionClassNames, Set<String> ambiguousClasses, InstrumentationSession session) throws InstrumentationException {
        int i = AgentFlags.mode;
        if (connectionClassNames == null) {
            return;
        }
        // Registers fresh instances of the three interceptors this method and addDefaultRules use,
        // on every call, in addition to the static block.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());

        Set<String> normalSet = connectionClassNames;
        Set<String> oracleSet = null;
        if (useExclusions) {
            // The copy keeps the caller's set, whether from the registry or from ruleMap,
            // unchanged by removeAll.
            normalSet = new HashSet<String>(connectionClassNames);
            // oracleSet is taken whole from the registry rather than limited to the argument, so
            // with exclusions on its classes are bound here even when the argument lists none of
            // them.
            oracleSet = ruleSet.getOracleStatementClassNames();
            normalSet.removeAll(oracleSet);
        }

        // Built once and passed to every MethodMatchRule below, so each class in both loops
        // matches the same signatures.
        List<MethodSignature> signatureMatchRules = new ArrayList<MethodSignature>();

        // The only signature here that also constrains the return type.
        MethodSignature setterRule = new MethodSignature(encodedStrings[29], encodedStrings[31]);
        setterRule.setReturnType(encodedStrings[27]);
        signatureMatchRules.add(setterRule);

        // Each createCallRules call contributes a group of signatures for one name and descriptor
        // pair, instead of the single signature addStatementRules builds for the same pair.
        signatureMatchRules.addAll(RuleFactory.createCallRules(encodedStrings[30], encodedStrings[32]));
        signatureMatchRules.addAll(RuleFactory.createCallRules(encodedStrings[28], encodedStrings[26]));

        Iterator<String> it = normalSet.iterator();
        while (it.hasNext()) {
            String className = it.next();
            MethodMatchRule methodRule = new MethodMatchRule(className, signatureMatchRules);
            InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, StatementInterceptor.class);
            session.addBinding(interceptorBinding);
            if (!ambiguousClasses.contains(className)) {
                addDefaultRules(className, session);
            }
            if (i != 0) {
                break;
            }
        }

        // Null exactly when useExclusions was false at the start of this call.
        if (oracleSet != null) {
            for (String className : oracleSet) {
                MethodMatchRule methodRule = new MethodMatchRule(className, signatureMatchRules);
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, DbCamStatementInterceptor.class);
                session.addBinding(interceptorBinding);
                if (!ambiguousClasses.contains(className)) {
                    addDefaultRules(className, session);
                }
                if (i != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Adds the prepared-statement query bindings and the BatchInterceptor bindings for each class,
     * but only while raw SQL capture is enabled. The flag is read on every call, so refresh picks
     * up a change to it.
     */
    private void addQueryRules(Set<String> queryClassNames, InstrumentationSession session) throws InstrumentationException {
        int i = AgentFlags.mode;
        boolean includeParams = RawSqlConfigListener.isRawSqlEnabled();
        if ((queryClassNames == null) || !includeParams) {
            return;
        }
        Iterator<String> it = queryClassNames.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String className = it.next();
            MethodMatchRule methodRule = new MethodMatchRule(className, RuleFactory.createQueryRule());
            InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, JdbcPreparedStatementInterceptor.class);
            session.addBinding(interceptorBinding);
            // Matches by the IGNORED_NAMES list rather than a single StringMatch.
            methodRule = new MethodMatchRule(className, IGNORED_NAMES);
            interceptorBinding = new InterceptorBinding(methodRule, BatchInterceptor.class);
            session.addBinding(interceptorBinding);
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Logs the current raw SQL setting, then rebuilds the registry bindings and the cache bindings
     * in that order.
     */
    public void refresh() {
        boolean includeParams = RawSqlConfigListener.isRawSqlEnabled();
        LOGGER.info(String.format(encodedStrings[3], includeParams ? encodedStrings[2] : encodedStrings[4]));
        applyRules();
        applyCacheRules();
    }




    /**
     * Binds each prepared or callable statement class to PreparedStatementInterceptor, or
     * PreparedStatementInterceptor2 for the split-off set, plus a return-type rule to
     * ResultSetInterceptor and the default rules. A null or empty set returns before the split-off
     * set is read, unlike addCallRules.
     */
    private void addStatementRules(Set<String> executeClassNames, InstrumentationSession session) throws InstrumentationException {
        int i = AgentFlags.mode;
        if ((executeClassNames == null) || (executeClassNames.size() <= 0)) {
            return;
        }
        Iterator<String> it;
        String className;

        Set<String> normalSet = executeClassNames;
        Set<String> oracleSet = null;
        if (useExclusions) {
            normalSet = new HashSet<String>(executeClassNames);
            // Uses the registry's split-off prepared-statement set even when the argument holds
            // callable-statement or ruleMap classes.
            oracleSet = ruleSet.getOraclePreparedStatementClassNames();
            normalSet.removeAll(oracleSet);
        }

        // Three single signatures shared by every class below, without the return type that
        // addCallRules puts on its setter signature.
        List<MethodSignature> signatureMatchRules = new ArrayList<MethodSignature>();
        signatureMatchRules.add(new MethodSignature(encodedStrings[30], encodedStrings[32]));
        signatureMatchRules.add(new MethodSignature(encodedStrings[28], encodedStrings[26]));
        signatureMatchRules.add(new MethodSignature(encodedStrings[29], encodedStrings[31]));

        for (it = normalSet.iterator(); it.hasNext(); ) {
            className = it.next();
            MethodMatchRule methodRule = new MethodMatchRule(className, signatureMatchRules);
            InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, PreparedStatementInterceptor.class);
            session.addBinding(interceptorBinding);

            methodRule = new MethodMatchRule(className, RuleFactory.createReturnRule());
            interceptorBinding = new InterceptorBinding(methodRule, ResultSetInterceptor.class);
            session.addBinding(interceptorBinding);

            addDefaultRules(className, session);
            if (i != 0) {
                break;
            }
        }

        // Non-null exactly when useExclusions was true at the start of this call.
        if (oracleSet != null) {
            for (it = oracleSet.iterator(); it.hasNext(); ) {
                className = it.next();
                MethodMatchRule methodRule = new MethodMatchRule(className, signatureMatchRules);
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, PreparedStatementInterceptor2.class);
                session.addBinding(interceptorBinding);

                methodRule = new MethodMatchRule(className, RuleFactory.createReturnRule());
                interceptorBinding = new InterceptorBinding(methodRule, ResultSetInterceptor.class);
                session.addBinding(interceptorBinding);

                addDefaultRules(className, session);
                if (i != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Binds the start-rule methods to StatementInterceptor2 and the end-rule methods to
     * JdbcUpdateBatchInterceptor on one class; every path that binds statement classes goes
     * through here.
     */
    private void addDefaultRules(String className, InstrumentationSession session) {
        MethodMatchRule methodRule = new MethodMatchRule(className, RuleFactory.createStartRule());
        InterceptorBinding interceptorBinding = new InterceptorBinding(methodRule, StatementInterceptor2.class);
        session.addBinding(interceptorBinding);

        methodRule = new MethodMatchRule(className, RuleFactory.createEndRule());
        interceptorBinding = new InterceptorBinding(methodRule, JdbcUpdateBatchInterceptor.class);
        session.addBinding(interceptorBinding);
    }

    /**
     * Binds four method names on each class: those at indexes 39 and 40 to SqlInterceptor, and
     * those at 38 and 37 to JdbcRollbackInterceptor. A null set adds nothing.
     */
    private void addTextRules(Set<String> queryClassNames, InstrumentationSession session) throws InstrumentationException {
        int i = AgentFlags.mode;
        if (queryClassNames == null) {
            return;
        }
        Iterator<String> it = queryClassNames.iterator();
        while (it.hasNext()) {
            String className = it.next();
            MethodMatchRule methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[39]));
            InterceptorBinding rule = new InterceptorBinding(methodRule, SqlInterceptor.class);
            session.addBinding(rule);

            methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[40]));
            rule = new InterceptorBinding(methodRule, SqlInterceptor.class);
            session.addBinding(rule);

            methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[38]));
            rule = new InterceptorBinding(methodRule, JdbcRollbackInterceptor.class);
            session.addBinding(rule);

            methodRule = new MethodMatchRule(className, new StringMatch(StringMatchType.EQUALS, encodedStrings[37]));
            rule = new InterceptorBinding(methodRule, JdbcRollbackInterceptor.class);
            session.addBinding(rule);
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Replaces the whole set for the key instead of merging it with the old one.
     */
    private void putRuleSet(String key, Set<String> ruleSet) {
        // ruleMap starts non-null and nothing here clears it, so this recreation only matters if a
        // subclass swaps the map out.
        if (ruleMap == null) {
            ruleMap = new ConcurrentHashMap<String, Set<String>>(6);
        }
        ruleMap.put(key, ruleSet);
    }

    /**
     * Handles three kinds of property: the size limit, which is only stored; the exclusions flag,
     * which rebuilds the registry bindings when it changes; and any key already in ruleMap, which
     * replaces that class list and rebuilds the cache bindings. Any other property is logged and
     * ignored.
     */
    public void servicePropertyChanged(String configName, String property, String value) {
        LOGGER.info(encodedStrings[20] + property + encodedStrings[19] + value);
        String cacheSize = encodedStrings[17];

        if (cacheSize.equals(property)) {
            // Falls back to the current limit when the value does not parse, and triggers no
            // rebuild.
            sizeLimit = StringUtils.parseInt(value, sizeLimit);
            return;
        }

        if (encodedStrings[11].equals(property)) {
            boolean oldValue = useExclusions;
            // An unparsable value reads as false. Rules are reapplied only on an actual change,
            // for example true to false, and only while the kernel reports instrumentation as
            // enabled.
            useExclusions = StringUtils.parseBoolean(value, false);
            if (oldValue != useExclusions) {
                if (!AgentKernel.getInstance().isInstrumentationDisabled()) {
                    applyRules();
                }
            }
            return;
        }

        // Accepts only keys that init seeded, so unknown properties cannot add entries to ruleMap.
        if (ruleMap.get(property) != null) {
            // The new set is stored even when instrumentation is disabled, so the next
            // applyCacheRules or refresh uses it.
            putRuleSet(property, StringUtils.splitToSet(value));
            if (!AgentKernel.getInstance().isInstrumentationDisabled()) {
                applyCacheRules();
            }
        }
    }

    /**
     * Returns the live map itself, so callers see later updates from servicePropertyChanged.
     */
    protected Map<String, Set<String>> getRuleMap() {
        return ruleMap;
    }

    /**
     * Both RuleConfigurable callbacks are no-ops here; all rule changes arrive through
     * servicePropertyChanged and refresh.
     */
    public void applyRequestOptions(ConfigChangeEvent request) {
    }

    public void updateRules(ConfigChangeEvent response) {
    }

    /**
     * Exposes the registry that init fills and applyRules reads.
     */
    public JdbcClassNameRegistry getRuleSet() {
        return ruleSet;
    }

    /**
     * Returns the most recent limit that parsed successfully, or 10 if none has.
     */
    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Converts the string to a char array and, only when it has exactly one character, XORs that
     * character with 'l'; longer or empty input is returned untouched.
     */
    private static char[] xorChars(String s) {
        char[] chs = s.toCharArray();
        if (chs.length == 1) {
            chs[0] = (char) (chs[0] ^ (char) 'l');
        }
        return chs;
    }
    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling through
     * 't', 'B', '!', '*' and 'l', so positions 0 and 5 share a key. A one-character input from
     * xorChars is therefore XORed twice.
     */
    private static String xorDecode( char[] chars) {
        for (int x = 0; x < chars.length; x++) {
            switch (x % 5) {
                case 0:
                    chars[x] ^= (char) 't';
                    break;
                case 1:
                    chars[x] ^= (char) 'B';
                    break;
                case 2:
                    chars[x] ^= (char) '!';
                    break;
                case 3:
                    chars[x] ^= (char) '*';
                    break;
                default:
                    chars[x] ^= (char) 'l';
                    break;
            }
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Assigned last during class initialization, so it is ready for instance methods but not for
     * static initializers above it; the methods read its entries by fixed index, which makes each
     * index part of their behaviour.
     */
    private final static String[] encodedStrings = new String[]{
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars(""))};
}
