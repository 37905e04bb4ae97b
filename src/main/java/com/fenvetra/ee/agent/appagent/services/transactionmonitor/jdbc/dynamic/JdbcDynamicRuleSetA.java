/*
 * Adds interceptor bindings for a prepared-statement class the first time its name is accepted by
 * the shared JdbcClassNameRegistry. The constructor registers interceptor instances with
 * FastInterceptorClassRegistryBoot. After that, matches wraps its addBinding calls in the
 * inherited begin/commit sequence. The four get*PhaseRules methods supply the signature group for
 * each binding. A fifth, raw SQL binding is added only while RawSqlConfigListener reports raw SQL
 * as enabled. In the shown code, JdbcDynamicMonitor calls matches from recordUpdate and
 * onClassSetChanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSqlConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RuleNameSupplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcClassNameRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcPreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.StatementInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ResultSetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcUpdateBatchInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.List;

public class JdbcDynamicRuleSetA extends BaseRuleSet {
    private static final Logger log;
    /**
     * This is the registry passed in by the caller; matches adds bindings only when
     * addPreparedStatementClassName reports the name as newly added.
     */
    private final JdbcClassNameRegistry ruleSet;
    /**
     * These are log text fragments built once at class load; matches uses indices 0 to 4.
     */
    private static final String[] messages = {unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")),
            unmask(toKeyedChars("")), unmask(toKeyedChars(""))};

    static {
        log = Logger.getLogger(unmask(toKeyedChars("")));
    }

    /**
     * The interceptor instances are registered here, before matches can bind their classes to any
     * method.
     */
    public JdbcDynamicRuleSetA(InstrumentationContext pContext, JdbcClassNameRegistry pRuleSet) {
        super(log, pContext, false);
        ruleSet = pRuleSet;
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementInterceptor());
    }

    /**
     * The result is the registry's add result, not the commit outcome. It stays true even when an
     * InstrumentationException was thrown and logged.
     */
    public boolean matches(String pClassName) {
        if (log.isDebugEnabled()) {
            log.debug(messages[0]
                + pClassName + "");
        }
        // When this is false, no bindings are made; the method falls through to the debug message
        // and returns false.
        boolean rc = ruleSet.addPreparedStatementClassName(pClassName);
        if (rc) {
            try {
                // The addBinding calls sit between begin and commit, the same order
                // JdbcDynamicMonitor.startMonitoring uses for its own bindings.
                begin();
                // Each MethodMatchRule pairs this one class name with a single signature group,
                // and each InterceptorBinding attaches one interceptor class to that rule.
                MethodMatchRule matchStart = new MethodMatchRule(pClassName, getFirstPhaseRules());
                addBinding(new InterceptorBinding(matchStart, PreparedStatementInterceptor.class));
                MethodMatchRule matchEnd = new MethodMatchRule(pClassName, getSecondPhaseRules());
                addBinding(new InterceptorBinding(matchEnd, StatementInterceptor2.class));
                MethodMatchRule matchEntry = new MethodMatchRule(pClassName, getThirdPhaseRules());
                addBinding(new InterceptorBinding(matchEntry, ResultSetInterceptor.class));
                MethodMatchRule matchEntry2 = new MethodMatchRule(pClassName, getFourthPhaseRules());
                addBinding(new InterceptorBinding(matchEntry2, JdbcUpdateBatchInterceptor.class));
                // The flag is read at match time, so a class matched while raw SQL is off gets no
                // such binding from this call.
                if (RawSqlConfigListener.isRawSqlEnabled()) {
                    String[] names = RuleNameSupplier.getMethodNames();
                    MethodMatchRule matchEntry3 = new MethodMatchRule(pClassName, names);
                    addBinding(new InterceptorBinding(matchEntry3, JdbcPreparedStatementInterceptor.class));
                }
                // The boolean that commit returns is not checked, so the info message below is
                // logged either way.
                commit();
                log.info(messages[2]
                    + pClassName + "");
                return rc;
            } catch (InstrumentationException e) {
                e.log(log, this.getClass().getSimpleName() + messages[4]);
                if (AgentFlags.state == 0) return rc;
            }
        }
        // This is reached when the registry rejected the name, or after a logged exception when
        // AgentFlags.state is nonzero.
        if (log.isDebugEnabled()) {
            log.debug(messages[3]
                + pClassName + messages[1]);
        }
        return rc;
    }

    /**
     * Method signatures bound to {@link PreparedStatementInterceptor}.
     */
    List<MethodSignature> getFirstPhaseRules() {
        // Each call reads the signatures again from the inherited rules object's
        // preparedStatements group.
        return rules.preparedStatements().signatures();
    }

    /**
     * Method signatures bound to {@link StatementInterceptor2}.
     */
    List<MethodSignature> getSecondPhaseRules() {
        return rules.exitCalls().signatures();
    }

    /**
     * Method signatures bound to {@link ResultSetInterceptor}.
     */
    List<MethodSignature> getThirdPhaseRules() {
        return rules.calls().signatures();
    }

    /**
     * Method signatures bound to {@link JdbcUpdateBatchInterceptor}.
     */
    List<MethodSignature> getFourthPhaseRules() {
        return rules.batches().signatures();
    }

    // only a single-char string gets its first char pre-masked
    private static char[] toKeyedChars(String s) {
        char[] cs = s.toCharArray();
        // Only one-char input is pre-masked, with 57. Empty and longer strings pass through
        // unchanged, and toCharArray hands back a fresh array for unmask to overwrite.
        if (cs.length == 1) {
            cs[0] ^= 0x39;
        }
        return cs;
    }

    // XORs each char with a repeating five-value key
    private static String unmask(char[] cs) {
        int length = cs.length;
        char[] chars = cs;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            // The key cycles by index modulo 5; for example, index 7 gives 7 % 5 = 2, so its key
            // is 14.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 57;
                    break;
            }
            // The array is changed in place, and the result is interned so equal texts share one
            // instance.
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

}
