/*
 * Installs and rebuilds the bytecode-instrumentation rules for the EUM interceptors.
 * start(context, snapshots) keeps the InstrumentationContext, binds four fast interceptor
 * instances and registers fixed method-to-interceptor bindings directly with the context's
 * interceptor registry. The other rule groups live in InstrumentationSession fields that
 * ensureRuleSets creates lazily. Each update method rebuilds one group in the same order: reset,
 * addBinding for each new rule, then commitRules. The groups are injection rules and parser rules
 * from controller DTOs, header rules, and bindings switched on by TransactionMonitorFlags keys.
 * Commit failures are logged, not thrown, so a failed group stays as the engine last had it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EUMRuleManager
        implements ServicePropertyListener, ConfigListener {

    /**
     * There are 32 entries, indexes 0 to 31, used by number as class names, method names,
     * signature parts and log prefixes, so their order matters. The field must stay above the
     * static block, because static initializers run in textual order and that block reads entries
     * 26 to 31.
     */
    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    public void configure(ConfigData data) {
    }

    public void init(ConfigData data, IConfigManager mgr) {
        // Listener registration is delegated to EumConfigManager, with this instance as the
        // listener.
        EumConfigManager.registerListeners(mgr, this);
    }

    /**
     * This is null until start(context, snapshots) runs. registerInterceptor dereferences it, so
     * registration must come after the assignment.
     */
    private InstrumentationContext instrumentationService;

    public void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext ) {
        // The assignment has to come first, because registerInterceptors at the end of this method
        // reads this field.
        instrumentationService = instrumentationContext;

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new EumAttributeBindInterceptor() );
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new EUMJspServiceMarkerInterceptor() );
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new ServletContextInitInterceptor() );
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new EumHeaderInterceptor() );

        registerInterceptors();
    }

    /**
     * None of these sessions exists until ensureRuleSets creates it. Each update method calls
     * ensureRuleSets before its reset.
     */
    private InstrumentationSession eumRules;

    private InstrumentationSession injectionRules;

    private InstrumentationSession methodBeginRules;
    private InstrumentationSession methodEndRules;

    private InstrumentationSession headerRules;

    /**
     * Maps a TransactionMonitorFlags key to the bindings it enables. It is filled only in the
     * static block below and is only read by registerMatchedInterceptors after that.
     */
    private static final Map<String, List<InterceptorBinding>> interceptorsByName = new HashMap<String, List<InterceptorBinding>>();
    static {
        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        // The single binding matches class strings[28] by a full signature built from strings[31]
        // and strings[30]. Its four parameter types are strings[29] twice, then strings[27] and
        // strings[26]. The bound EUMVelocityAttributeBindInterceptor reads the third argument,
        // whose type here is strings[27].
        bindings.add(new InterceptorBinding(
            new MethodMatchRule(
                strings[28],
                new MethodSignature(strings[31], strings[30], new String[] { strings[29], 
                		strings[29], strings[27], strings[26] })
            ),
            EUMVelocityAttributeBindInterceptor.class
        ));
        // The key is the flag name that registerMatchedInterceptors compares with
        // TransactionMonitorFlags.keys.
        interceptorsByName.put(decode(toChars("")), bindings);        
    }       


    /**
     * The header group is reset before the default rule is added, so bindings left from an earlier
     * start are dropped rather than duplicated.
     */
    public void start() {
        ensureRuleSets();

        headerRules.reset();
        registerDefaultRules();

        commitRules(headerRules);
    }

    /**
     * The header group is reset and committed with no bindings. The servlet rule that start() adds
     * is not added again here.
     */
    public void refresh(){
        ensureRuleSets();

        headerRules.reset();
        commitRules(headerRules);
    }

    private void addRule(InterceptorBinding rule) {
        headerRules.addBinding(rule);
    }

    /**
     * These go straight to the context's interceptor registry, not through a session, so no reset
     * or commit applies and nothing here removes them later. Some classes receive several methods:
     * class strings[11] gets methods 15 and 23. Method strings[14] is bound on classes 20, 12 and
     * 13.
     */
    private void registerInterceptors() {
        registerInterceptor(strings[15],  strings[11], ServletContextInitInterceptor.class);        
        registerInterceptor(strings[23],  strings[11], ServletContextInitInterceptor.class);
        
        registerInterceptor(strings[16], strings[18], EumRequestInterceptor.class);

        registerInterceptor(strings[24], strings[19], ServletContextInitInterceptor.class);

        registerInterceptor(strings[14], strings[20], EumHeaderInterceptor.class);

        registerInterceptor(strings[14], strings[12], EumHeaderInterceptor.class);

        registerInterceptor(strings[14], strings[13], EumHeaderInterceptor.class);
        
        registerInterceptor(strings[21], strings[17], ServletContextInitInterceptor.class);
        registerInterceptor(strings[22], strings[17], ServletContextInitInterceptor.class);
    }

    /**
     * The parameter order is method name then class name. MethodMatchRule receives them the other
     * way round, class first, with a one-element method-name array.
     */
    private void registerInterceptor(String methodName, String className, Class<? extends AbstractBciInterceptor> interceptor) {
        MethodMatchRule rule = new MethodMatchRule(
                className,
                new String[] { methodName }
        );

        InterceptorBinding b = new InterceptorBinding(rule, interceptor);
        instrumentationService.getInterceptorRegistry().register(b);
    }

    private void registerDefaultRules() {
        addRule(createServletRule());
    }

    /**
     * The header group adds only this rule. It matches classes inheriting from strings[6] with
     * strings[5], sets source and type from strings[1] and strings[4], sets the invoke target
     * strings[2] with index 0, and routes to ServletRuleInterceptor.
     */
    public static EumInvoker createServletRule() {
        EumRule rule =  new EumRule();    
        rule.setContext( MatchCriteriaFactory.createClassMatch( POJOMatchType.INHERITS_FROM_CLASS, strings[6], strings[5]  ,  logger ) );
        rule.setSourceAndType( strings[1] , strings[4] );
        rule.setInvokeTarget( strings[2], strings[1] , 0);
        rule.setInterceptorClass( ServletRuleInterceptor.class );            
        return rule.createInvoker();
    }
    
    /**
     * Same shape as createServletRule, but it uses type strings[10], target strings[9] and
     * PageRuleInterceptor.
     */
    public static EumInvoker createPageRule() {
        EumRule rule =  new EumRule();    
        rule.setContext( MatchCriteriaFactory.createClassMatch( POJOMatchType.INHERITS_FROM_CLASS, strings[6], strings[5] ,  logger ) );
        rule.setSourceAndType( strings[1], strings[10] );
        rule.setInvokeTarget( strings[9], strings[1], 0 );
        rule.setInterceptorClass( PageRuleInterceptor.class );            
        return rule.createInvoker();
    }

    /**
     * Differs from createServletRule only in the class match. This one comes from
     * createServletClassMatch, which uses strings[3] and ServletTransactionMonitor.matchRules.
     */
    public static EumInvoker createHttpServletRule() {
        EumRule rule =  new EumRule();    
        rule.setContext( MatchCriteriaFactory.createServletClassMatch( POJOMatchType.INHERITS_FROM_CLASS, strings[3],
        		ServletTransactionMonitor.matchRules) );
        rule.setSourceAndType( strings[1] , strings[4] );
        rule.setInvokeTarget( strings[2], strings[1], 0);
        rule.setInterceptorClass( ServletRuleInterceptor.class );
        return rule.createInvoker();
    }    

    public void applyRequestOptions(ConfigChangeEvent event) {
    }

    public void updateRules(ConfigChangeEvent event) {
    }

    public void servicePropertyChanged(String key, String oldValue, String newValue) {
    }
    /**
     * A null array resets the group and commits it empty, which clears all injection rules.
     * Disabled rules are skipped, so three rules with one disabled leave two bindings.
     */
    public void updateInjectionRules(EUMInjectionRule[] rules) {
        ensureRuleSets();
        // The guard stops toDisplayString from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[7] + CollectionUtils2.toDisplayString(rules));
        }

        injectionRules.reset();

        if (rules != null) {
            for (EUMInjectionRule rule : rules) {
                if (rule.isEnabled()) {
                	injectionRules.addBinding(createInjectionRule(rule));
                }
            }
        }

        commitRules(injectionRules);
    }

    /**
     * A session is created only while its field is null. Later calls keep the existing sessions
     * and their bindings until a reset. All sessions use the BCI engine from
     * TransactionMonitorService3.
     */
    private void ensureRuleSets() {
        if (injectionRules == null) {
            injectionRules = new InstrumentationSession(logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine());
        }
        if (eumRules == null) {
            eumRules = new InstrumentationSession(logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine());
        }
        if (methodBeginRules == null) {
            methodBeginRules = new InstrumentationSession(logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine());
        }
        if (methodEndRules == null) {
        	methodEndRules = new InstrumentationSession(logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine());
        }
        if (headerRules == null) {
            headerRules = new InstrumentationSession(logger, TransactionMonitorService3.getTransactionMonitor().getBciEngine());
        }
    }

    /**
     * The interceptor class follows two flags. Begin plus header gives HeaderEntryInterceptor and
     * begin alone gives EntryInterceptor. Otherwise header gives HeaderExitInterceptor and neither
     * flag gives ExitInterceptor.
     */
    private InterceptorBinding createInjectionRule(EUMInjectionRule rule) {
        Class<? extends AbstractBciInterceptor> instrumentationInterceptorClass;

        if (rule.isExecuteOnMethodBegin()) {
            instrumentationInterceptorClass = rule.isInjectHeader() ? HeaderEntryInterceptor.class : EntryInterceptor.class;
        } else {
            instrumentationInterceptorClass = rule.isInjectHeader() ? HeaderExitInterceptor.class : ExitInterceptor.class;
        }

        POJOMethodDefinition pojoMethodDef = rule.getInstrumentationMethod();
        // The method name must match exactly (EQUALS). Only the class side varies with the match
        // type.
        StringMatch methodNameMatcher = new StringMatch(StringMatchType.EQUALS, pojoMethodDef.getMethodName());
        MatchCriteria2 classNameMatcher = null;
        // Four match types map to a rule class. Any other value leaves classNameMatcher null, and
        // that null is passed to the binding as it is.
        switch (pojoMethodDef.getMatchType()) {
            case INHERITS_FROM_CLASS:
                classNameMatcher = new ClassMatchRule2(pojoMethodDef.getClassName(), methodNameMatcher);
                break;
            case IMPLEMENTS_INTERFACE:
                classNameMatcher = new ClassMatchRule3(pojoMethodDef.getClassName(), methodNameMatcher);
                break;
            case DOTNET_CLASS_NAME_SUFFIX:
                classNameMatcher = new SuffixMatchRule(pojoMethodDef.getClassName(), methodNameMatcher);
                break;
            case MATCHES_CLASS:
                classNameMatcher = new MethodMatchRule(pojoMethodDef.getClassName(), methodNameMatcher);
                break;
            default:
                break;
        }

        InterceptorBinding interceptorBinding = 
        		new InterceptorBinding(classNameMatcher, instrumentationInterceptorClass);
        // The DTO is wrapped in a FixedInjectionRule and attached as the binding's config.
        interceptorBinding.setConfig(new FixedInjectionRule(rule));
        return interceptorBinding;
    }

    /**
     * The map holds one entry, so only a key that is enabled and equal to that entry's key adds
     * bindings. Every other key adds nothing. The group is still reset and committed, so if no key
     * matches it is committed empty.
     */
    public void registerMatchedInterceptors(final TransactionMonitorFlags methodNameFormatter) {
        ensureRuleSets();
        methodBeginRules.reset();

        for (String methodName: TransactionMonitorFlags.keys) {
            if (methodNameFormatter.isKeyEnabled(methodName)) {
                List<InterceptorBinding> bindings = interceptorsByName.get(methodName);
                if (bindings != null) {
                    logger.info(strings[0] + methodName);
                    for (InterceptorBinding binding: bindings) {
                    	methodBeginRules.addBinding(binding);
                    }
                }
            }
        }

        commitRules(methodBeginRules);
    }

    /**
     * Unlike injection rules, no enabled check is made: every parser rule becomes an EumInvoker
     * and is added. A null array commits an empty group.
     */
    public void updateParserRules(final EUMParserRule[] parserRules) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + CollectionUtils2.toDisplayString(parserRules));
        }
        ensureRuleSets();
        methodEndRules.reset();

        if (parserRules != null) {
            for (int i = 0; i < parserRules.length; ++i) {
                EumRule rule = EumRule.fromRule(parserRules[i]);
                EumInvoker invoker = rule.createInvoker();
                methodEndRules.addBinding(invoker);

            }
        }

        commitRules(methodEndRules);
    }

    /**
     * On InstrumentationException the message uses the class's simple name plus strings[25], and
     * the exception is swallowed. The caller returns normally either way.
     */
    private static void commitRules(InstrumentationSession ruleSession) {
        try {
            ruleSession.commit();
        } catch (InstrumentationException e) {
            e.log(logger, EUMRuleManager.class.getSimpleName() + strings[25]);
        }
    }

    // First unmasking step: a string shorter than two characters has its first character flipped.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // This class uses 0x58 here and its own five-value key below. Entries are only valid
            // when passed through this class's pair of methods.
            chars[0] ^= 0x58;
        }
        return chars;
    }

    // Second unmasking step: every character is XORed with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance for the result.
        return new String(chars).intern();
    }
}
