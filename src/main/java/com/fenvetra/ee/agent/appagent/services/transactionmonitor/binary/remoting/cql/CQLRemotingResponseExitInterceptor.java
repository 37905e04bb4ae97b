/*
 * Records an exit call for an intercepted method, at most once each time a shared flag is set and
 * only for a recognized first argument. Begin checks and clears the flag held by
 * AbstractMatchPointRegistrar and tests the first argument's type; only then does the base class
 * start tracking. End forwards only when begin produced state. The state is a
 * CQLRemotingCurrentExitCall built from the target and the first argument, and at capture time the
 * snapshot gets a host property, plus the query text for one argument class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class CQLRemotingResponseExitInterceptor extends BaseCqlInterceptor {

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger5;
    private static final String[] strings;

    static {
        interceptorDescription = decode(encode(""));
        interceptorName = decode(encode(""));
        strings = new String[]{decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode(""))};

        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingResponseExitInterceptor.ordinal();
        logger5 = Logger.getLogger(decode(encode("")));
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] args, int i) {

        Object state = null;

        // The flag is cleared before the argument test, so one setting arms at most one later
        // call, whether or not that call matches.
        if (AbstractMatchPointRegistrar.isFlagSet()) {

            AbstractMatchPointRegistrar.disableFlag();

            Class<?> afterCallParamClass;
            // Matches when the first argument is assignable to the type named strings[0] or its
            // exact class is named strings[1]; null args or a null first argument leave state
            // null.
            if (args != null
                    && args[0] != null
                    && (ReflectionUtil.isAssignableTo((afterCallParamClass = args[0].getClass()), strings[0])
                    || afterCallParamClass.getName().equals(strings[1]))) {


                logger5.debug(strings[2]);
                state = super.onMethodBeginTracked(obj, className, methodName, args, i);
            }
        }
        return state;
    }

    @Override
    public void onMethodEndTracked(Object state, Object object, String className, String methodName, Object parameters[], Throwable exception, Object returnValue, int i) {
        // Null state means begin declined, so no exit call is finished.
        if (state != null) {
            super.onMethodEndTracked(state, object, className, methodName, parameters, exception, returnValue, i);
        }
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 ctx, AbstractExitPointInterceptor interceptor, Object obj, String className, String methodName, Object parameters[], int i) {
        TransactionRecord ret = null;
        // Keeps the target and the first parameter, then reads the socket address with false
        // before returning the state.
        CQLRemotingCurrentExitCall call = new CQLRemotingCurrentExitCall(this, obj, parameters[0]);
        call.readSocketAddress(obj, false);
        ret = call;
        return ret;
    }

    @Override
    protected void captureExitCallState(TransactionRecord state, Object object, String className, String methodName, Object[] parameters, Throwable exception, Object returnValue, SnapshotExitCall exitCall) {

        // Registers the class name as a POJO call type under the label strings[6] on every
        // capture, before the state is checked.
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(className, CallType.POJO, strings[6]);

        if (state instanceof CQLRemotingCurrentExitCall) {
            CQLRemotingCurrentExitCall call = (CQLRemotingCurrentExitCall) state;

            NameValuePair nvpQuery = null;
            // Only an argument whose exact class is named strings[1] adds its toString text as a
            // query property.
            if (parameters[0].getClass().getName().equals(strings[1])) {

                nvpQuery = new NameValuePair(strings[5], parameters[0].toString());

                if (logger5.isDebugEnabled()) {
                    logger5.debug(strings[3] + parameters[0]);
                }
            }
            NameValuePair[] nvps;

            // With a query and branchFlag false, the host goes in slot 0 and the query in slot 1;
            // with branchFlag set the array is replaced by a one-slot array, so only the host
            // remains.
            if (nvpQuery != null) {
                nvps = new NameValuePair[2];
                nvps[1] = nvpQuery;
                if (AgentFlags.branchFlag) {
                    nvps = new NameValuePair[1];
                }
            } else {
                nvps = new NameValuePair[1];
            }

            // Slot 0 holds the host from the exit-call state in every case.
            nvps[0] = new NameValuePair(strings[4], call.getHost());

            exitCall.setProperties(nvps);
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected boolean shouldTrackExitCall() {
        // Exit calls from this interceptor are tracked, unlike those of the outgoing correlation
        // interceptor.
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord state) {
        return true;
    }

    private static char[] encode(String value) {
        char[] ret = value.toCharArray();
        // A one-character value is XORed once more before decode runs.
        if (ret.length == 1) ret[0] ^= 45;
        return ret;
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(char[] value) {
        for (int i = 0, l = value.length; i < l; i++) {
            // XORs each character with a key repeating every five positions and interns the
            // result.
            value[i] ^= (i % 5 == 0 ? 36 : i % 5 == 1 ? 36 : i % 5 == 2 ? 35 : i % 5 == 3 ? 122 : 45);
        }
        return new String(value).intern();
    }

}
