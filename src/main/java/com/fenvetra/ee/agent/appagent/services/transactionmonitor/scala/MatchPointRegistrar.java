/*
 * Builds the instrumentation rules that attach the Akka, Play and related interceptors to matching
 * methods, and installs them in one session. The constructor creates the interceptor registrar and
 * registers its interceptors right away. It also creates two transaction-definition delegates and
 * an InstrumentationSession. start() adds class matchers and opens the session. It then adds
 * bindings in a fixed order: start, entry, string, bootstrap and split rules. After that it
 * commits the session and only then starts the registrar and registers both delegates. Each rule
 * pairs two match values from the static string table with an interceptor class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ScalaTransactionRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.EntryRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import org.apache.log4j.Logger;

public class MatchPointRegistrar {

   private static Logger log = Logger.getLogger(decodeXorString(toXorChars("")));

   /**
    * Delegate for the main Scala transaction definition; its register() is called last in start().
    */
   private final TransactionMonitorDelegate agentRules;

   /**
    * Session that collects every binding between begin() and commit().
    */
   private final InstrumentationSession ruleRegistry;

   private final InterceptorRegistrar2 transactionRules;

   private final TransactionMonitorDelegate secondaryRules;

   /**
    * Consulted only by registerSplitRule.
    */
   private final ConfigChangeListener config;

   private final InstrumentationContext context;

   public MatchPointRegistrar(Logger log, InstrumentationContext context, ConfigChangeListener config) {
      this.transactionRules = new InterceptorRegistrar2(log, context);
      // Interceptors are registered at construction time, before start() opens the session.
      this.transactionRules.registerInterceptors();
      this.context = context;
      this.agentRules = new TransactionMonitorDelegate(log, context, ScalaTransactionRules.transactionDefinition);
      this.secondaryRules = new TransactionMonitorDelegate(log, context, SecondaryRuleSet.transactionDefinition);
      this.ruleRegistry = new InstrumentationSession(log, context);
      this.config = config;
   }

   
   public void start() {
      // Class matchers are added before the session begins, so they are in place when the bindings
      // are committed.
      this.context.getClassRules().addClassRules(ScalaTransactionRules.matchers);
      this.ruleRegistry.begin();
      registerRules();
      installBootstrapRules();
      registerSplitRule();
      try {
         // A failed commit is logged and not rethrown, so the registrar start and delegate
         // registration below still run.
         this.ruleRegistry.commit();
      } catch (InstrumentationException e) {
         e.log(log, getClass().getSimpleName());
      }
      // Runs after the commit, so the registrar starts once the session's bindings are submitted.
      this.transactionRules.start(log);
      this.agentRules.register();
      this.secondaryRules.register();
   }

   
   private void registerRules() {
      // Start rules go first because they also install the RuleSetInstaller initial rules into the
      // session.
      registerStartRules();
      registerEntryRules();
      registerStringRules();
   }

   
   private void registerStartRules() {
      RuleSetInstaller.installInitialRules(this.ruleRegistry);
      // Each MethodMatchRule pairs a first match value with an exact-match StringMatch; the
      // binding ties that rule to an interceptor class.
      MethodMatchRule bayRule2 = new MethodMatchRule(strings[10], new StringMatch(StringMatchType.EQUALS, strings[9]));
      InterceptorBinding binding = new InterceptorBinding(bayRule2, AkkaDeserializerInterceptor.class);
      this.ruleRegistry.addBinding(binding);
   }

   
   private void registerEntryRules() {
      MethodMatchRule rule = new MethodMatchRule(strings[19], new StringMatch(StringMatchType.EQUALS, strings[20]));
      InterceptorBinding proxyBinding = new InterceptorBinding(rule, AkkaExitPointInterceptor.class);
      this.ruleRegistry.addBinding(proxyBinding);
      registerJdbcRules();
      registerServletRules();
   }

   
   private void registerJdbcRules() {
      MethodMatchRule jdbcIntegration = new MethodMatchRule(strings[21], new StringMatch(StringMatchType.EQUALS, strings[18]));
      // Binds the actor consumer interceptor, which starts transactions from the first argument of
      // the matched method.
      InterceptorBinding akkaJdbc = new InterceptorBinding(jdbcIntegration, AkkaActorConsumerInterceptor.class);
      this.ruleRegistry.addBinding(akkaJdbc);

      // The entry and exit rules share the same exact-match value strings[24] but differ in their
      // first value; both use AkkaCorrelationInterceptor.
      MethodMatchRule akkaEntry = new MethodMatchRule(strings[23], new StringMatch(StringMatchType.EQUALS, strings[24]));
      InterceptorBinding akkaEntryBinding = new InterceptorBinding(akkaEntry, AkkaCorrelationInterceptor.class);
      this.ruleRegistry.addBinding(akkaEntryBinding);

      MethodMatchRule akkaExit = new MethodMatchRule(strings[22], new StringMatch(StringMatchType.EQUALS, strings[24]));
      InterceptorBinding akkaExitBinding = new InterceptorBinding(akkaExit, AkkaCorrelationInterceptor.class);
      this.ruleRegistry.addBinding(akkaExitBinding);
   }

   
   private void registerServletRules() {
      // Reuses strings[18], the same exact-match value as the consumer rule in registerJdbcRules.
      MethodMatchRule remoteProcessMsg = new MethodMatchRule(strings[16], new StringMatch(StringMatchType.EQUALS, strings[18]));
      InterceptorBinding remoteProcessBinding = new InterceptorBinding(remoteProcessMsg, Akka220RemoteProtocolInterceptor.class);
      this.ruleRegistry.addBinding(remoteProcessBinding);

      MethodMatchRule headers = new MethodMatchRule(strings[17], new StringMatch(StringMatchType.EQUALS, strings[15]));
      // This binding is built here but only added after the web request binding below.
      InterceptorBinding headersBinding = new InterceptorBinding(headers, PlayJavaHttpErrorInterceptor.class);

      MethodMatchRule webRequest = new MethodMatchRule(strings[14], new StringMatch(StringMatchType.EQUALS, strings[13]));
      InterceptorBinding webRequestBinding = new InterceptorBinding(webRequest, AkkaMarkerInterceptor.class);

      // The web request binding is registered before the headers binding
      this.ruleRegistry.addBinding(webRequestBinding);
      this.ruleRegistry.addBinding(headersBinding);

      MethodMatchRule responseSend = new MethodMatchRule(strings[12], new StringMatch(StringMatchType.EQUALS, strings[11]));
      InterceptorBinding responseBinding = new InterceptorBinding(responseSend, Akka220RemoteActorCorrelationInterceptor.class);
      // This is the only binding in this group that carries a config: an ExitCallConfig with
      // enabled set to true.
      ExitCallConfig responseConfig = new ExitCallConfig();
      responseConfig.setEnabled(true);
      responseBinding.setConfig(responseConfig);
      this.ruleRegistry.addBinding(responseBinding);
   }

   
   private void registerStringRules() {
      // All five exact-match rules below share strings[2] as their first value and bind
      // AgentState; they differ only in the exact value they match.
      MethodMatchRule channelPollingRule = new MethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[6]));
      InterceptorBinding channelPollingBinding = new InterceptorBinding(channelPollingRule, AgentState.class);
      this.ruleRegistry.addBinding(channelPollingBinding);

      MethodMatchRule ec2ActorRule = new MethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[3]));
      InterceptorBinding ec2ActorBinding = new InterceptorBinding(ec2ActorRule, AgentState.class);
      this.ruleRegistry.addBinding(ec2ActorBinding);

      MethodMatchRule akkaActorRule2 = new MethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[5]));
      InterceptorBinding akkaActorBinding2 = new InterceptorBinding(akkaActorRule2, AgentState.class);
      this.ruleRegistry.addBinding(akkaActorBinding2);

      MethodMatchRule responseActorRule = new MethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[1]));
      InterceptorBinding responseActorBinding = new InterceptorBinding(responseActorRule, AgentState.class);
      this.ruleRegistry.addBinding(responseActorBinding);

      MethodMatchRule akkaActorRule = new MethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[0]));
      InterceptorBinding akkaActorBinding = new InterceptorBinding(akkaActorRule, AgentState.class);
      this.ruleRegistry.addBinding(akkaActorBinding);

      // Uses a STARTSWITH match on the first value, so one rule covers every name with the
      // strings[7] prefix.
      MethodMatchRule akkaRule = new MethodMatchRule(new StringMatch(StringMatchType.STARTSWITH, strings[7]),
              new StringMatch(StringMatchType.EQUALS, strings[4]));
      InterceptorBinding akkaRuleBinding = new InterceptorBinding(akkaRule, AgentState.class);
      this.ruleRegistry.addBinding(akkaRuleBinding);
   }

   private void installBootstrapRules() {
      // Runs after the start, entry and string rules, inside the same open session.
      RuleSetInstaller.installBootstrapRules(this.ruleRegistry);
   }

    /**
     * Registers a Play framework split rule when the configuration asks for it.
     */
    @Deprecated
    private void registerSplitRule() {
        // The split rule is added only when isDisabled() returns true; in every other case the
        // method returns before building anything.
        if (!config.isDisabled()) {
            return;
        }

        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setSplitOperationType(8);

        PlayFrameworkMatchRule splitRule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        // The single SplitConfig becomes the rule's only split entry.
        splitRule.setSplitConfig(new SplitConfig[]{splitConfig});
        CustomMatchPointDefinition matchPointDefinition = new CustomMatchPointDefinition();
        matchPointDefinition.setName(strings[8]);
        matchPointDefinition.setMatchPointRule(splitRule);
        // Wraps the named match point definition; this EntryRule becomes the config of the binding
        // below.
        EntryRule rule = new EntryRule(matchPointDefinition);

        // the criteria of the rule's first method
        MatchCriteria2 criteria = MatchCriteriaFactory.createClassMatch(splitRule.getMatchClassType(),
                splitRule.getClassMatch().getMatchPattern(), splitRule.getMethodMatch()[0].getMatchPattern(), log);

        // The criteria use the class pattern and only the first method pattern, so an empty method
        // match array would throw here before any binding is added.
        InterceptorBinding playBinding = new InterceptorBinding(criteria, PojoEntryPointInterceptor.class);
        playBinding.setConfig(rule);
        this.ruleRegistry.addBinding(playBinding);
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            // Input of exactly one character gets an extra XOR with 66; apart from that, the
            // scheme matches the one below.
            result[0] = ((char) (result[0] ^ 66));
        }
        return result;
    }

    // Decodes an XOR-obfuscated string constant
    private static String decodeXorString(char[] s) {
        int l = s.length;
        for (int i = 0; i < l; ++i) {
            // Same five-step index-modulo key cycle as the consumer interceptor's helper, but with
            // different key values; the array is changed in place and the result is interned.
            s[i] = (char) (s[i] ^
            ((i % 5 == 0) ? 40 :
                     (i % 5 == 1) ? 42 :
                     (i % 5 == 2) ? 8 :
                     (i % 5 == 3) ? 2 :
                     66)
            );
        }
        return (new String(s)).intern();
    }

    private static final String[] strings;
    static {
        // Holds 25 entries, each set once during class initialization; the rule methods use them
        // by index, and several indices are shared between rules.
        strings = new String[25];
        strings[0] = decodeXorString(toXorChars(""));
        strings[1] = decodeXorString(toXorChars(""));
        strings[2] = decodeXorString(toXorChars(""));
        strings[3] = decodeXorString(toXorChars(""));
        strings[4] = decodeXorString(toXorChars(""));
        strings[5] = decodeXorString(toXorChars(""));
        strings[6] = decodeXorString(toXorChars(""));
        strings[7] = decodeXorString(toXorChars(""));
        strings[8] = decodeXorString(toXorChars(""));
        strings[9] = decodeXorString(toXorChars(""));
        strings[10] = decodeXorString(toXorChars(""));
        strings[11] = decodeXorString(toXorChars(""));
        strings[12] = decodeXorString(toXorChars(""));
        strings[13] = decodeXorString(toXorChars(""));
        strings[14] = decodeXorString(toXorChars(""));
        strings[15] = decodeXorString(toXorChars(""));
        strings[16] = decodeXorString(toXorChars(""));
        strings[17] = decodeXorString(toXorChars(""));
        strings[18] = decodeXorString(toXorChars(""));
        strings[19] = decodeXorString(toXorChars(""));
        strings[20] = decodeXorString(toXorChars(""));
        strings[21] = decodeXorString(toXorChars(""));
        strings[22] = decodeXorString(toXorChars(""));
        strings[23] = decodeXorString(toXorChars(""));
        strings[24] = decodeXorString(toXorChars(""));
    }
}
