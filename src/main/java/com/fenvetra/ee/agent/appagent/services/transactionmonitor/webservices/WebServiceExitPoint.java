/*
 * Implements the web-service kind of exit-call monitoring, with subclasses supplying how call
 * details are read from an intercepted method (getCallDetails) and how an ExitCall is built from
 * them (createExitCallFor). createExitCallState wraps the extracted CallContext in a new
 * BaseExitCallCollector. createExitCall and handleSnapshot both cast the monitor's current
 * exit-call state to BaseExitCallCollector and read that CallContext back, so they rely on that
 * state being such a collector. handleSnapshot turns the context into a snapshot detail string and
 * an optional operation property, while correlation injection and the exit hook throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public abstract class WebServiceExitPoint extends AbstractExitCallMonitor {

    /**
     * Cached once per instance by the instance initializer, so a logger level changed after
     * construction is not seen by handleSnapshot.
     */
    private boolean debugEnabled4;

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment pMEE, SnapshotExitCall pSnapshotExitCall) {
        boolean branchFlag = AgentFlags.branchFlag;
        if (debugEnabled4) {
            logger.debug(strings[2]);
        }
        // Throws ClassCastException if the current exit-call state is some other collector type.
        CallContext callContext = ((BaseExitCallCollector) TransactionMonitorService3.getInstance().getCurrentExitCallState()).getCallContext();
        // Without a context there is nothing to describe, so the snapshot is left untouched.
        if (callContext == null) {
            return;
        }
        String serviceName = callContext.getServiceName();

        // Chooses the detail string: a service name gives name plus suffix, and without one the
        // transport URL is used, joined with the suffix when that is non-empty or with strings[1]
        // otherwise, and strings[5] is used when there is no URL either. Example: empty service
        // name, transport URL "U" and empty suffix give "U" followed by strings[1].
        detail:
        {
            if (StringUtils.isEmpty(serviceName)) {
                if (StringUtils.isEmpty(callContext.getTransportUrl())) {
                    pSnapshotExitCall.setDetailString(strings[5]);
                    if (!branchFlag) break detail;
                }
                if (!StringUtils.isEmpty(callContext.getDetailSuffix())) {
                    pSnapshotExitCall.setDetailString(callContext.getTransportUrl() + "" + callContext.getDetailSuffix());
                    if (!branchFlag) break detail;
                }
                pSnapshotExitCall.setDetailString(callContext.getTransportUrl() + "" + strings[1]);
                if (!branchFlag) break detail;
            }
            // Java string concatenation turns a null suffix into the text "null" here.
            pSnapshotExitCall.setDetailString(serviceName + "" + callContext.getDetailSuffix());
        }
        String operationName = callContext.getOperationName();
        // An empty or null operation name adds no property, leaving the snapshot's properties as
        // they were.
        if (!StringUtils.isEmpty(operationName)) {
            pSnapshotExitCall.setProperties(new NameValuePair[]{new NameValuePair(strings[4], operationName)});
        }

        if (debugEnabled4) {
            logger.debug(strings[3] + pSnapshotExitCall.getDetailString() + "");
        }
    }

    private static Logger logger;

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected boolean isEntryPoint() {
        return false;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private static final String strings[];

    /**
     * Both this method and injectCorrelation reject every call with the same message, strings[0].
     */
    protected void unsupportedOnExit(MethodExecutionEnvironment environment, TransactionContext5 txContext) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment pMethodExecutionEnvironment, TransactionContext5 txContext) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected TransactionRecord createExitCallState(MethodExecutionEnvironment pMethodExecutionEnvironment) {
        // A fresh collector is made for each monitored call and carries the context the subclass
        // extracted.
        BaseExitCallCollector baseExitCallCollector = new BaseExitCallCollector(this);
        baseExitCallCollector.setCallContext(getCallDetails(pMethodExecutionEnvironment));
        return baseExitCallCollector;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment pMethodExecutionEnvironment, ExitCallFrame pExitCallFrame) {
        // Unlike handleSnapshot, there is no null check here, so a null context reaches
        // createExitCallFor as it is.
        CallContext cd = ((BaseExitCallCollector) TransactionMonitorService3.getInstance().getCurrentExitCallState()).getCallContext();
        return createExitCallFor(pMethodExecutionEnvironment, cd);
    }


    static {
        // Positions are fixed, because handleSnapshot and the unsupported methods read entries by
        // index.
        String raw[] = {
                decodeStrings(toCharsFrom("")),
                decodeStrings(toCharsFrom("")),
                decodeStrings(toCharsFrom("")),
                decodeStrings(toCharsFrom("")),
                decodeStrings(toCharsFrom("")),
                decodeStrings(toCharsFrom(""))
        };
        strings = raw;


        // The logger has to be assigned in this static block, because the instance initializer
        // reads it for every new instance.
        logger = Logger.getLogger(decodeStrings(toCharsFrom("")));
    }

    {
        // Runs before the constructor body on every instance.
        debugEnabled4 = logger.isDebugEnabled();
    }

    public WebServiceExitPoint() {
    }

    public int getInterceptorId() {
        // Uses the id the registry reports for transaction-monitor interceptors rather than an id
        // specific to this class.
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    /**
     * Only one-character inputs are XORed with 0x6b here, and decodeStrings then applies its
     * position-0 key 0x01 on top. Example: 'A' (0x41) becomes 0x2a and then 0x2b.
     */
    private static char[] toCharsFrom(String str) {
        char c[] = str.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x6b;
        }
        return c;
    }

    // XOR-decodes the characters in place and interns the result.
    private static String decodeStrings(char s[]) {
        int start = 0;
        int N = s.length;
        char c;
        for (int i = start; N > i; i++) {
            c = s[i];
            // The key repeats every five positions, 0x01, 0x18, 0x6f, 0x7e and 0x6b for index mod
            // 5 from 0 to 4, so index 7 uses 0x6f. The caller's array is overwritten.
            switch (i % 5) {
                case 2:
                    c ^= 0x6f;
                    break;
                case 3:
                    c ^= 0x7e;
                    break;
                case 1:
                    c ^= 0x18;
                    break;
                case 0:
                    c ^= 0x01;
                    break;
                default:
                    c ^= 0x6b;
            }
            s[i] = c;
        }
        String result = new String(s);
        // Interning makes equal results share a single String instance.
        return result.intern();
    }

    /**
     * Receives the context read back from the current exit-call state, which is not null-checked
     * first.
     */
    protected abstract ExitCall createExitCallFor(MethodExecutionEnvironment methodExecutionEnvironment,
                                                  CallContext callContext);

    /**
     * Its result is stored in the collector and later read by both handleSnapshot and
     * createExitCall.
     */
    protected abstract CallContext getCallDetails(MethodExecutionEnvironment methodExecutionEnvironment);
}
