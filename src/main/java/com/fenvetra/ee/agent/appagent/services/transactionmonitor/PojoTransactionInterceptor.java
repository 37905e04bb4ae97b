/*
 * Discovers POJO business transactions by supplying the hooks of AbstractTransactionDiscoverer. It
 * reports POJO as both the business transaction type and the entry point type, and it returns null
 * and false from the matcher and entry-point hooks. The match comes from findCustomMatchPoint,
 * which names the invocation through ClassNameResolver and adds a definition from
 * TransactionRuleSetup. Whether discovery is enabled is decided by the POJO entry-point handler of
 * TransactionMonitorService3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

import java.util.Collections;

public class PojoTransactionInterceptor extends AbstractTransactionDiscoverer
{
    /**
     * Assigned in the static block below and passed to ClassNameResolver when it names an
     * invocation.
     */
    private static final Logger LOG;

    // The logger name is stored XOR-obfuscated and decoded here.
    static
    {
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys, chosen by its index modulo 5, and the
        // array is changed in place before it becomes the logger name.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LOG = Logger.getLogger(new String(chars).intern());
    }

    public PojoTransactionInterceptor(TransactionMonitor agentContext)
    {
        super(agentContext);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher()
    {
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext2 context) {
        return false;
    }

    @Override
    protected MatchPointResult findCustomMatchPoint(TransactionContext2 context, int index, TransactionMonitor agentContext, DetectionContext detectionContext)
    {
        // The flag is read once on entry, so the toggle at the end depends on its value when the
        // call began.
        boolean flag = AgentFlags.checkFlag;

        // The result starts with an empty definition set. This method then adds exactly one
        // rendered name and one definition to it.
        MatchPointResult result = new MatchPointResult(CollectionUtils2.<CustomMatchPointDefinition>newSet());

        // The context is cast to EjbInvocationContext, so a context of any other type makes this
        // call throw ClassCastException before anything is added.
        result.addRenderedNames(Collections.singleton(ClassNameResolver.resolveInvocationName((EjbInvocationContext)context, LOG)));
        result.addDefinition(TransactionRuleSetup.buildMatchPointDefinition());
        if (flag)
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        return result;
    }

    @Override
    protected boolean isDiscoveryEnabled(DetectionContext detectionContext) {
        // This check ignores detectionContext and asks the POJO entry-point handler on every call.
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.POJO).isDiscoveryEnabled();
    }
}
