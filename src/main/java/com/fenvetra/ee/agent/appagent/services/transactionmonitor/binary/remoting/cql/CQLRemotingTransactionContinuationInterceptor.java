/*
 * Registers an entry point as a message call type and hands it to the base class's binding.
 * isEnabled returns false. bindEntryPoint first registers the method name with the snapshot
 * manager as a MESSAGE call, labelled by messagePrefix followed by the method name, and then
 * delegates to AbstractInterceptor. When toggleBranchFlag is set, it afterwards sets branchFlag to
 * the opposite of the value it read on entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import org.apache.log4j.Logger;

public class CQLRemotingTransactionContinuationInterceptor extends AbstractInterceptor {

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger;
    private static final String messagePrefix;

    static {
        messagePrefix = decode(encode(""));
        interceptorDescription = decode(encode(""));
        interceptorName = decode(encode(""));

        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingTransactionContinuationInterceptor.ordinal();
        logger = Logger.getLogger(decode(encode("")));
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 ctx, String methodName, TransactionContext2 txContext) {
        boolean sideFx = AgentFlags.branchFlag;
        // Registration runs on every binding and always comes before the base class's
        // bindEntryPoint.
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(methodName, CallType.MESSAGE, messagePrefix + methodName);
        super.bindEntryPoint(ctx, methodName, txContext);
        // Uses the value read on entry, not the current one, so any change the base call made to
        // branchFlag is overwritten.
        if (AgentFlags.toggleBranchFlag) {
            AgentFlags.branchFlag = !sideFx;
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    private static char[] encode(String value) {
        char[] ret = value.toCharArray();
        // A one-character value is XORed once more before decode runs.
        if (ret.length == 1) ret[0] ^= 51;
        return ret;
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(char[] value) {
        for (int i = 0, l = value.length; i < l; i++) {
            // XORs each character with a key repeating every five positions and interns the result
            // so equal strings share one instance.
            value[i] ^= (i % 5 == 0 ? 34 : i % 5 == 1 ? 111 : i % 5 == 2 ? 10 : i % 5 == 3 ? 12 : 51);
        }
        return new String(value).intern();
    }

}
