package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleDefinitionInstaller;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NestedMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ScalaTransactionRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.EntryRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import org.apache.log4j.Logger;

public class MatchPointRegistrar {

   private static Logger log = Logger.getLogger(decodeXorString(toXorChars("")));

   private final RuleDefinitionInstaller agentRules;

   private final InterceptorRuleRegistry ruleRegistry;

   private final InterceptorRegistrar2 transactionRules;

   private final RuleDefinitionInstaller secondaryRules;

   private final ScalaInstrumentationConfig config;

   private final InstrumentationContext context;

   public MatchPointRegistrar(Logger log, InstrumentationContext context, ScalaInstrumentationConfig config) {
      this.transactionRules = new InterceptorRegistrar2(log, context);
      this.transactionRules.registerInterceptors();
      this.context = context;
      this.agentRules = new RuleDefinitionInstaller(log, context, ScalaTransactionRules.transactionDefinition);
      this.secondaryRules = new RuleDefinitionInstaller(log, context, SecondaryRuleSet.transactionDefinition);
      this.ruleRegistry = new InterceptorRuleRegistry(log, context);
      this.config = config;
   }

   
   public void start() {
      this.context.getMatcherRegistry().register(ScalaTransactionRules.matchers);
      registerRules();
      installBootstrapRules();
      registerSplitRule();
      this.transactionRules.start(log);
      this.agentRules.install();
      this.secondaryRules.install();
   }

   
   private void registerRules() {
      registerStartRules();
      registerEntryRules();
      registerStringRules();
   }

   
   private void registerStartRules() {
      RuleSetInstaller.installInitialRules(this.ruleRegistry);
      ClassMethodMatchRule bayRule2 = new ClassMethodMatchRule(strings[10], new StringMatch(StringMatchType.EQUALS, strings[9]));
      RuleBinding binding = new RuleBinding(bayRule2, AkkaDeserializerInterceptor.class);
      this.ruleRegistry.addRule(binding);
   }

   
   private void registerEntryRules() {
      ClassMethodMatchRule rule = new ClassMethodMatchRule(strings[19], new StringMatch(StringMatchType.EQUALS, strings[20]));
      RuleBinding proxyBinding = new RuleBinding(rule, AkkaExitPointInterceptor.class);
      this.ruleRegistry.addRule(proxyBinding);
      registerJdbcRules();
      registerServletRules();
   }

   
   private void registerJdbcRules() {
      ClassMethodMatchRule jdbcIntegration = new ClassMethodMatchRule(strings[21], new StringMatch(StringMatchType.EQUALS, strings[18]));
      RuleBinding akkaJdbc = new RuleBinding(jdbcIntegration, ComponentRuleInterceptor.class);
      this.ruleRegistry.addRule(akkaJdbc);

      ClassMethodMatchRule akkaEntry = new ClassMethodMatchRule(strings[23], new StringMatch(StringMatchType.EQUALS, strings[24]));
      RuleBinding akkaEntryBinding = new RuleBinding(akkaEntry, AkkaCorrelationInterceptor.class);
      this.ruleRegistry.addRule(akkaEntryBinding);

      ClassMethodMatchRule akkaExit = new ClassMethodMatchRule(strings[22], new StringMatch(StringMatchType.EQUALS, strings[24]));
      RuleBinding akkaExitBinding = new RuleBinding(akkaExit, AkkaCorrelationInterceptor.class);
      this.ruleRegistry.addRule(akkaExitBinding);
   }

   
   private void registerServletRules() {
      ClassMethodMatchRule remoteProcessMsg = new ClassMethodMatchRule(strings[16], new StringMatch(StringMatchType.EQUALS, strings[18]));
      RuleBinding remoteProcessBinding = new RuleBinding(remoteProcessMsg, Akka220RemoteProtocolInterceptor.class);
      this.ruleRegistry.addRule(remoteProcessBinding);

      ClassMethodMatchRule headers = new ClassMethodMatchRule(strings[17], new StringMatch(StringMatchType.EQUALS, strings[15]));
      RuleBinding headersBinding = new RuleBinding(headers, HttpRuleInterceptor.class);

      ClassMethodMatchRule webRequest = new ClassMethodMatchRule(strings[14], new StringMatch(StringMatchType.EQUALS, strings[13]));
      RuleBinding webRequestBinding = new RuleBinding(webRequest, AkkaMarkerInterceptor.class);

      // The web request binding is registered before the headers binding
      this.ruleRegistry.addRule(webRequestBinding);
      this.ruleRegistry.addRule(headersBinding);

      ClassMethodMatchRule responseSend = new ClassMethodMatchRule(strings[12], new StringMatch(StringMatchType.EQUALS, strings[11]));
      RuleBinding responseBinding = new RuleBinding(responseSend, Akka220RemoteActorCorrelationInterceptor.class);
      InterceptorConfig responseConfig = new InterceptorConfig();
      responseConfig.setEnabled(true);
      responseBinding.setInterceptorConfig(responseConfig);
      this.ruleRegistry.addRule(responseBinding);
   }

   
   private void registerStringRules() {
      ClassMethodMatchRule channelPollingRule = new ClassMethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[6]));
      RuleBinding channelPollingBinding = new RuleBinding(channelPollingRule, AgentState.class);
      this.ruleRegistry.addRule(channelPollingBinding);

      ClassMethodMatchRule ec2ActorRule = new ClassMethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[3]));
      RuleBinding ec2ActorBinding = new RuleBinding(ec2ActorRule, AgentState.class);
      this.ruleRegistry.addRule(ec2ActorBinding);

      ClassMethodMatchRule akkaActorRule2 = new ClassMethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[5]));
      RuleBinding akkaActorBinding2 = new RuleBinding(akkaActorRule2, AgentState.class);
      this.ruleRegistry.addRule(akkaActorBinding2);

      ClassMethodMatchRule responseActorRule = new ClassMethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[1]));
      RuleBinding responseActorBinding = new RuleBinding(responseActorRule, AgentState.class);
      this.ruleRegistry.addRule(responseActorBinding);

      ClassMethodMatchRule akkaActorRule = new ClassMethodMatchRule(strings[2], new StringMatch(StringMatchType.EQUALS, strings[0]));
      RuleBinding akkaActorBinding = new RuleBinding(akkaActorRule, AgentState.class);
      this.ruleRegistry.addRule(akkaActorBinding);

      StringMatchRule loggingSystemRule = new StringMatchRule(new StringMatch(StringMatchType.EQUALS, strings[4]));
      NestedMatchRule akkaRule = new NestedMatchRule(new StringMatch(StringMatchType.STARTSWITH, strings[7]), loggingSystemRule);
      RuleBinding akkaRuleBinding = new RuleBinding(akkaRule, AgentState.class);
      this.ruleRegistry.addRule(akkaRuleBinding);
   }

   private void installBootstrapRules() {
      RuleSetInstaller.installBootstrapRules(this.ruleRegistry);
   }

    /**
     * Registers a Play framework split rule when the configuration asks for it.
     */
    @Deprecated
    private void registerSplitRule() {
        if (!config.isDisabled()) {
            return;
        }

        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setSplitOperationType(8);

        PlayFrameworkMatchRule splitRule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        splitRule.setSplitConfig(new SplitConfig[]{splitConfig});
        CustomMatchPointDefinition matchPointDefinition = new CustomMatchPointDefinition();
        matchPointDefinition.setName(strings[8]);
        matchPointDefinition.setMatchPointRule(splitRule);
        EntryRule rule = new EntryRule(matchPointDefinition);

        SplitMatchCriteria criteria = new SplitMatchCriteria(0);

        RuleBinding playBinding = new RuleBinding(criteria, PojoEntryPointInterceptor.class);
        playBinding.setEntryRule(rule);
        this.ruleRegistry.addRule(playBinding);
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] = ((char) (result[0] ^ 66));
        }
        return result;
    }

    // Decodes an XOR-obfuscated string constant
    private static String decodeXorString(char[] s) {
        int l = s.length;
        for (int i = 0; i < l; ++i) {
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
