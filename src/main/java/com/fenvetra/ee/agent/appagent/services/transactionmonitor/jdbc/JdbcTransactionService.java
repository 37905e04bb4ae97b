/*
 * Toggleable service that ties together JDBC monitoring. Two rule-configurable monitors, one for
 * connections and one for statements, are initialised from configuration, then started with their
 * rules applied. configure maps backend discovery rules to JDBC properties and hands them to the
 * singleton JDBC exit-call processor. reset is not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.List;

public class JdbcTransactionService extends AbstractToggleableService
{
   RuleConfigurable connectionMonitor = new JdbcMonitorConfig();
   RuleConfigurable statementMonitor = new JdbcInstrumentationRules();

    @Override
    public void init(ConfigData cm, IConfigManager agentConfigData)
    {
        this.connectionMonitor.init(cm, agentConfigData);
        this.statementMonitor.init(cm, agentConfigData);
        // The cast holds because the field is initialised with a JdbcMonitorConfig; assigning a
        // different RuleConfigurable there would make it throw ClassCastException. The new
        // listener is not kept in a field.
        new RawSqlConfigListener(cm, agentConfigData,
                (JdbcMonitorConfig) this.connectionMonitor);
    }
    private static final String name;
    
    @Override
    public void configure(final TransactionMonitorConfig config, final boolean initial) {
        // When AgentFlags.flag is set, the loop stops after the first rule, so at most one rule
        // reaches the processor. Otherwise every rule is passed on in its original order.
        int flag = AgentFlags.flag ? 1 : 0;
        // Presized to the rule count, since at most that many entries are added.
        final List<BackendDiscoveryRule> populated = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
        for (final BackendDiscoveryRule rule : config.getBackendDiscoveryRules()) {
            // Each rule gets the JDBC exit type's property mapping before it is collected.
            rule.applyPropertyMapping(ControllerConstants.JDBC_EXIT_TYPE, ExitCallDefinitions.jdbcProperties);
            populated.add(rule);
            if (flag != 0) {
                break;
            }
        }
        // The initial flag is passed through unchanged. With no rules configured, the processor
        // receives an empty list.
        JdbcExitCallProcessor.getInstance().configure(populated, initial);
    }
    
    @Override
    protected String getName() {
        return JdbcTransactionService.name;
    }
    
    @Override
    public void reset() {
        // Every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void start(final InstrumentationContext instrContext, final SnapshotManager snapshotContext) {
        // Each monitor is started before its rules are applied, and the connection monitor is
        // handled fully before the statement monitor.
        this.connectionMonitor.start(instrContext, snapshotContext);
        this.connectionMonitor.applyRules();
        this.statementMonitor.start(instrContext, snapshotContext);
        this.statementMonitor.applyRules();
    }
    
    static {
        name = new String(decodeChars("")).intern();
    }
    
    // XOR-decodes the characters with a repeating five-value key.
    private static char[] decodeChars(final String str) {
        final char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            // The key cycles every five characters, so index 5 uses the same key as index 0.
            cArray[i] ^= (char)switch (i % 5) {
                case 0 -> '>';
                case 1 -> '0';
                case 2 -> 'Z';
                case 3 -> '\001';
                default -> 'e';
            };
        }
        return cArray;
    }
}
